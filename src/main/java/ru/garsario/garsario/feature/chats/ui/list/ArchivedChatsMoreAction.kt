package ru.garsario.garsario.feature.chats.ui.list

import androidx.compose.runtime.MutableState
import ru.garsario.garsario.feature.chats.data.ChatSummary

/**
 * Обработчик действия "ещё" в архив-варианте списка чатов.
 */
internal class ArchivedChatsMoreAction(
    /** Состояние раскрытия строк свайпа. */
    private val rows: SwipeRows,
    /** Контекстные меню списка чатов. */
    private val menus: ChatMenus,
    /** Чат, для которого открыто меню. */
    private val chat: ChatSummary,
    /** Выделенные чаты архив-варианта списка. */
    private val selected: MutableState<Set<String>>,
) : () -> Unit {

    /** Открыть нижнее меню, если сейчас не выделение. */
    override fun invoke() {
        // While any chat is selected the menu is suppressed, since selection mode owns row
        // gestures.
        if (selected.value.isNotEmpty()) return
        // Closed first so no swiped row stays open behind the menu.
        rows.closeAll()
        menus.more = chat
    }
}
