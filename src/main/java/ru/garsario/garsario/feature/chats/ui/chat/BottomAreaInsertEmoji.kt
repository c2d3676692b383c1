/*
 * Callback for the bottom area that passes the chosen emoji string to ChatViewModel.insertEmoji.
 */
package ru.garsario.garsario.feature.chats.ui.chat

internal class BottomAreaInsertEmoji(
    private val viewModel: ChatViewModel,
) : (String) -> Unit {
    override fun invoke(emoji: String) {
        viewModel.insertEmoji(emoji)
    }
}
