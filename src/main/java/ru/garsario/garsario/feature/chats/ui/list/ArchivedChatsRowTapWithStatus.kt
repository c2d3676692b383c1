package ru.garsario.garsario.feature.chats.ui.list

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import ru.garsario.garsario.app.nav.openChat
import ru.garsario.garsario.feature.chats.data.ChatSummary

/**
 * Обработчик тапа по строке с учётом аватара статуса в архив-варианте списка чатов.
 */
internal class ArchivedChatsRowTapWithStatus(
    /** Состояние раскрытия строк свайпа. */
    private val rows: SwipeRows,
    /** Чат, чья строка нажата. */
    private val chat: ChatSummary,
    /** Контроллер навигации. */
    private val nav: NavHostController,
    /** Выделенные чаты архив-варианта списка. */
    private val selected: MutableState<Set<String>>,
    /** Контакт, чей кадр статуса открыт, если кадр сейчас на экране. */
    private val statusAvatarFor: MutableState<ChatSummary?>,
) : () -> Unit {

    /** Выполнить архив-тап с учётом аватара статуса. */
    override fun invoke() {
        // Same order as the plain row tap, but before navigating, a chat with an actionable status
        // avatar opens its status frame.
        if (rows.anyOpen) rows.closeAll() else if (selected.value.isNotEmpty()) archivedChatsToggleSelected(
            selected,
            chat,
        ) else if (hasActionableStatusAvatar(chat)) {
            // A non-null value shows the frame for this chat, and navigation is skipped.
            statusAvatarFor.value = chat
        } else nav.openChat(chatRoute(chat))
    }
}
