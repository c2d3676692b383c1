/*
 * Callback for the bottom area that cancels the reply through ChatViewModel.
 */
package ru.garsario.garsario.feature.chats.ui.chat

internal class BottomAreaCancelReply(
    private val viewModel: ChatViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.cancelReply()
    }
}
