/*
 * Wraps viewModel.retryPending as a zero-argument function for UI callbacks.
 */
package ru.garsario.garsario.feature.chats.ui.chat

internal class RetryPendingAction(private val viewModel: ChatViewModel) : () -> Unit {
    override fun invoke() = viewModel.retryPending()
}
