/*
 * For each rendered feed, the collector first fires a quote invalidation signal and then asks the
 * view model for a visible read.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import kotlinx.coroutines.flow.FlowCollector

internal class RenderedFeedCollector(
    private val viewModel: ChatViewModel,
) : FlowCollector<ChatViewModel.RenderedFeed> {
    override suspend fun emit(value: ChatViewModel.RenderedFeed) {
        viewModel.quoteInvalidationsLocal.tryEmit(Unit)
        viewModel.requestVisibleRead()
    }
}
