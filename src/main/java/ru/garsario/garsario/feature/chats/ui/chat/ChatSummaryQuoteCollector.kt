/*
 * Each emitted summary list, whatever its contents, only fires one Unit signal into the view
 * model's quoteInvalidationsLocal.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import kotlinx.coroutines.flow.FlowCollector

import ru.garsario.garsario.feature.chats.data.ChatSummary

internal class ChatSummaryQuoteCollector(
    private val viewModel: ChatViewModel,
) : FlowCollector<List<ChatSummary>> {
    override suspend fun emit(value: List<ChatSummary>) {
        viewModel.quoteInvalidationsLocal.tryEmit(Unit)
    }
}
