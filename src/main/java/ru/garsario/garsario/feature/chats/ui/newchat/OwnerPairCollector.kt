/*
 * Pairs every activity-row list with the owner pair fixed at construction and emits the result
 * downstream, so each list arrives tagged with that owner.
 */
package ru.garsario.garsario.feature.chats.ui.newchat

import kotlinx.coroutines.flow.FlowCollector
import ru.garsario.garsario.feature.chats.data.db.NewChatActivityRow

class OwnerPairCollector(
    private val downstream: FlowCollector<Pair<Pair<Long, String?>, List<NewChatActivityRow>>>,
    private val owner: Pair<Long, String?>,
) : FlowCollector<List<NewChatActivityRow>> {
    override suspend fun emit(value: List<NewChatActivityRow>) {
        downstream.emit(owner to value)
    }
}
