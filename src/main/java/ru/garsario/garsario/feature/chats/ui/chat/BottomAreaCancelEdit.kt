/*
 * Callback for the bottom area that cancels message editing through ChatViewModel.
 */
package ru.garsario.garsario.feature.chats.ui.chat

internal class BottomAreaCancelEdit(
    private val viewModel: ChatViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.cancelEdit()
    }
}
