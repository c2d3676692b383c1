package ru.garsario.garsario.feature.chats.ui.newchat

import kotlinx.coroutines.flow.FlowCollector
import ru.garsario.garsario.feature.chats.data.db.NewChatActivityRow093

class OwnerPairCollector(
    private val downstream: FlowCollector<Pair<Pair<Long, String?>, List<NewChatActivityRow093>>>,
    private val owner: Pair<Long, String?>,
) : FlowCollector<List<NewChatActivityRow093>> {
    /**
     * Owner is fixed at construction, so later session changes do not relabel these rows.
     */
    override suspend fun emit(value: List<NewChatActivityRow093>) {
        downstream.emit(owner to value)
    }
}
