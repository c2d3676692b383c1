/*
 * Exposes a flow of stored MessageRow lists as ChatMessage lists; each collection collects the
 * source once through a new FeedRowsCollector.
 */
package ru.garsario.garsario.feature.chats.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import ru.garsario.garsario.feature.chats.data.db.MessageRow

class FeedRowsFlow(
    private val source: Flow<List<MessageRow>>,
) : Flow<List<ChatMessage>> {
    override suspend fun collect(collector: FlowCollector<List<ChatMessage>>) {
        source.collect(FeedRowsCollector(collector))
    }
}
