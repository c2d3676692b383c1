/*
 * Click callback for a row's status area, bound to one chat.
 */
package ru.garsario.garsario.feature.chats.ui.list

import ru.garsario.garsario.feature.chats.data.ChatSummary

internal class RowStatusHandler(
    private val rows: SwipeRows,
    private val state: ChatsListUiState,
    private val actions: ChatsListActions,
    private val chat: ChatSummary,
) : () -> Unit {
    /**
     * The first match wins: an open swipe row is only closed, selection mode toggles, an
     * actionable status avatar is opened, and otherwise the chat opens.
     */
    override fun invoke() = when {
        rows.anyOpen -> rows.closeAll()
        state.selecting -> actions.onToggleSelect(chat)
        hasActionableStatusAvatar(chat) -> actions.onStatusAvatar(chat)
        else -> actions.onOpenChat(chat)
    }
}
