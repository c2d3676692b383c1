/*
 * Tap callback for a row's body, bound to one chat.
 */
package ru.garsario.garsario.feature.chats.ui.list

import ru.garsario.garsario.feature.chats.data.ChatSummary

internal class RowTapHandler(
    private val rows: SwipeRows,
    private val state: ChatsListUiState,
    private val actions: ChatsListActions,
    private val chat: ChatSummary,
) : () -> Unit {
    /**
     * An open swipe row takes the tap by closing; otherwise selection mode toggles the chat and
     * normal mode opens it.
     */
    override fun invoke() = when {
        rows.anyOpen -> rows.closeAll()
        state.selecting -> actions.onToggleSelect(chat)
        else -> actions.onOpenChat(chat)
    }
}
