/*
 * Builds one chat-list row. It wraps the list's shared actions, UI state and swipe rows into
 * remembered handler objects, then passes them to ChatRow along with values it derives. Layout
 * reports the row's window bounds as a context-menu anchor. A right click requests the More swipe
 * action. Tap, More and status clicks each go through their own handler.
 */
package ru.garsario.garsario.feature.chats.ui.list

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned

import java.time.Instant

import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.ui.platform.onRightClick

@Composable
internal fun ChatRowContent(
    actions: ChatsListActions,
    chat: ChatSummary,
    state: ChatsListUiState,
    rows: SwipeRows,
    online: Set<String>,
    openedChatId: String,
    now: Instant?,
    colors: RowColors,
) {
    // Each handler is kept across recompositions and rebuilt only when one of its keys changes, so
    // it acts on the current state and chat rather than ones captured earlier.
    val contextAnchor = remember(actions, chat) { ContextAnchorHandler(actions, chat) }
    val rowMod = Modifier
        .onGloballyPositioned(contextAnchor)
        .onRightClick(remember(state, rows, actions, chat) { RowSwipeMoreHandler(state, rows, actions, chat) })
    val openHandler = remember(rows, state, actions, chat) { RowTapHandler(rows, state, actions, chat) }
    val swipeMore = remember(rows, state, chat, actions) { RowActionHandler(rows, state, chat, actions) }
    val statusClick = remember(rows, state, actions, chat) { RowStatusHandler(rows, state, actions, chat) }

    // The selected, favorite and opened flags are checks on the chat id, and now must be non-null
    // here.
    ChatRow(
        c = chat,
        avatarOnline = chatHasOnlineGlow(chat, online),
        preview = chatPreview(chat, state.myId),
        typingText = state.typing[chat.id],
        now = now!!,
        colors = colors,
        modifier = rowMod,
        onOpen = openHandler,
        onSwipeMore = swipeMore,
        onStatusClick = statusClick,
        isSelected = state.selected.contains(chat.id),
        isFavorite = state.favorites.contains(chat.id),
        isOpenedChat = chat.id == openedChatId,
    )
}
