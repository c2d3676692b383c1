/*
 * Wraps viewModel.exitSelection as a zero-argument function for UI callbacks.
 */
package ru.garsario.garsario.feature.chats.ui.chat

internal class ExitSelectionAction(private val viewModel: ChatViewModel) : () -> Unit {
    override fun invoke() = viewModel.exitSelection()
}
