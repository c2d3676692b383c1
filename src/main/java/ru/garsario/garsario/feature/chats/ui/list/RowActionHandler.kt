/*
 * More callback for one chat row, which calls closeAll on the swipe rows before choosing its
 * effect.
 */
package ru.garsario.garsario.feature.chats.ui.list

import ru.garsario.garsario.feature.chats.data.ChatSummary

internal class RowActionHandler(
    private val rows: SwipeRows,
    private val state: ChatsListUiState,
    private val chat: ChatSummary,
    private val actions: ChatsListActions,
) : () -> Unit {
    override fun invoke() {
        rows.closeAll()
        // While selecting, a non-channel chat toggles selection; a channel, or any chat outside
        // selection, gets the More swipe.
        if (state.selecting && chat.type != "channel") {
            actions.onToggleSelect(chat)
        } else {
            actions.onSwipe(SwipeKind.More, chat)
        }
    }
}
