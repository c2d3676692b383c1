/*
 * Bundles the chat list screen's callbacks for taps, search, filters, batch selection, swipes and
 * context-menu anchors into one object passed from the screen's owner to its UI. Every callback
 * except onStatusAvatar defaults to a no-op, so a caller supplies only the ones it handles.
 */
package ru.garsario.garsario.feature.chats.ui.list

import androidx.compose.ui.unit.IntRect
import ru.garsario.garsario.feature.chats.data.ChatSummary

/**
 * onStatusAvatar's default takes whatever onOpenChat was passed, so a caller that sets only
 * onOpenChat also gets avatar taps in the status strip routed to that handler.
 */
class ChatsListActions(
    val onChannels: () -> Unit = {},
    val onUser: (chatId: String) -> Unit = {},
    val onOpenChat: (ChatSummary) -> Unit = {},

    val onToggleSelect: (ChatSummary) -> Unit = {},
    val onCallsLog: () -> Unit = {},
    val onSearchMessages: () -> Unit = {},

    val onQuery: (String) -> Unit = {},
    val onFilter: (ChatFilter) -> Unit = {},
    val onNewChat: () -> Unit = {},
    val onRefresh: () -> Unit = {},
    val onRetry: () -> Unit = {},

    // Действия пакетного выбора.
    val onClearSelection: () -> Unit = {},
    val onPinSelected: () -> Unit = {},
    val onMuteSelected: () -> Unit = {},
    val onFavoriteSelected: () -> Unit = {},
    val onReadSelected: () -> Unit = {},

    // Свайп строки.
    val onSwipe: (SwipeKind, ChatSummary) -> Unit = { _, _ -> },
    // Открыть Архив.
    val onOpenArchive: () -> Unit = {},
    // Тап по аватару в ленте статусов; по умолчанию открывает чат.
    val onStatusAvatar: (ChatSummary) -> Unit = onOpenChat,
    // Якорь строки для контекстного меню.
    val onContextAnchor: (String, IntRect) -> Unit = { _, _ -> },
)
