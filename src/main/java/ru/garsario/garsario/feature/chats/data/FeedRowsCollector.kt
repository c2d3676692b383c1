/*
 * Wraps a ChatMessage-list collector so it accepts MessageRow lists, converting each row with
 * toModel before forwarding the list.
 */
package ru.garsario.garsario.feature.chats.data

import kotlinx.coroutines.flow.FlowCollector

import ru.garsario.garsario.feature.chats.data.db.MessageRow

class FeedRowsCollector(
    private val downstream: FlowCollector<List<ChatMessage>>,
) : FlowCollector<List<MessageRow>> {
    override suspend fun emit(value: List<MessageRow>) {
        downstream.emit(value.map { it.toModel() })
    }
}
