/*
 * Sends the model DAO's new-chat activity rows for the fixed id, starting from since, into the
 * given collector.
 */
package ru.garsario.garsario.feature.chats.ui.newchat

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import ru.garsario.garsario.feature.chats.data.db.NewChatActivityRow

class ObserveActivityLatest(
    private val model: NewChatViewModel,
    private val id: String,
) {
    /**
     * Suspends until the DAO flow ends, because emitAll collects it in full.
     */
    suspend operator fun invoke(collector: FlowCollector<List<NewChatActivityRow>>, since: Long) {
        collector.emitAll(model.chatsDao.observeNewChatActivity(id, since))
    }
}
