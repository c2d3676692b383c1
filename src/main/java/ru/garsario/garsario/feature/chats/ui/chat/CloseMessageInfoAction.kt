/*
 * Wraps viewModel.closeMessageInfo as a zero-argument function for UI callbacks.
 */
package ru.garsario.garsario.feature.chats.ui.chat

internal class CloseMessageInfoAction(private val viewModel: ChatViewModel) : () -> Unit {
    override fun invoke() = viewModel.closeMessageInfo()
}
