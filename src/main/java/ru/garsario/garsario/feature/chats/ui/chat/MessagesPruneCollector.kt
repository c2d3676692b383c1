/*
 * Each new message list replaces core's selected value with ChatFeed.prune applied to the current
 * selection and that list.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

import ru.garsario.garsario.feature.chats.data.ChatMessage

internal class MessagesPruneCollector(
    private val viewModel: ChatViewModel,
) : FlowCollector<List<ChatMessage>> {
    override suspend fun emit(value: List<ChatMessage>) {
        // The update call may rerun this lambda if core changes at the same time, so the lambda
        // only builds a copy.
        viewModel.core.update { it.copy(selected = ChatFeed.prune(it.selected, value)) }
    }
}
