/*
 * Asks for the More swipe action on one chat; ChatRowContent uses it as the right-click handler.
 */
package ru.garsario.garsario.feature.chats.ui.list

import ru.garsario.garsario.feature.chats.data.ChatSummary

internal class RowSwipeMoreHandler(
    private val state: ChatsListUiState,
    private val rows: SwipeRows,
    private val actions: ChatsListActions,
    private val chat: ChatSummary,
) : () -> Unit {
    override fun invoke() {
        // Does nothing while selecting; otherwise it closes the rows before sending More.
        if (!state.selecting) {
            rows.closeAll()
            actions.onSwipe(SwipeKind.More, chat)
        }
    }
}
