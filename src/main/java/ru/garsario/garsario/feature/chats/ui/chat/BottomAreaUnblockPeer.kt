/*
 * Callback for the bottom area that unblocks the peer through ChatViewModel.
 */
package ru.garsario.garsario.feature.chats.ui.chat

internal class BottomAreaUnblockPeer(
    private val viewModel: ChatViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.unblockPeer()
    }
}
