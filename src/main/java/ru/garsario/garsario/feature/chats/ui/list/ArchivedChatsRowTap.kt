package ru.garsario.garsario.feature.chats.ui.list

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import ru.garsario.garsario.app.nav.openChat
import ru.garsario.garsario.feature.chats.data.ChatSummary

/**
 * Обработчик тапа по строке в архив-варианте списка чатов.
 */
internal class ArchivedChatsRowTap(
    /** Состояние раскрытия строк свайпа. */
    private val rows: SwipeRows,
    /** Чат, чья строка нажата. */
    private val chat: ChatSummary,
    /** Контроллер навигации. */
    private val nav: NavHostController,
    /** Выделенные чаты архив-варианта списка. */
    private val selected: MutableState<Set<String>>,
) : () -> Unit {

    /** Выполнить архив-тап строки. */
    override fun invoke() {
        // Priority order: an open swiped row is only closed, consuming the tap; next a selection
        // toggles; only with nothing selected does it navigate.
        if (rows.anyOpen) rows.closeAll() else if (selected.value.isNotEmpty()) archivedChatsToggleSelected(
            selected,
            chat,
        ) else nav.openChat(chatRoute(chat))
    }
}
