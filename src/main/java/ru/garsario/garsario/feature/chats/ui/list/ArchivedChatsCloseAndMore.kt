package ru.garsario.garsario.feature.chats.ui.list

import androidx.compose.runtime.MutableState
import ru.garsario.garsario.feature.chats.data.ChatSummary

/**
 * Обработчик действия "закрыть и меню" в архив-варианте списка чатов.
 */
internal class ArchivedChatsCloseAndMore(
    /** Состояние раскрытия строк свайпа. */
    private val rows: SwipeRows,
    /** Чат, для которого выполняется действие. */
    private val chat: ChatSummary,
    /** Контекстные меню списка чатов. */
    private val menus: ChatMenus,
    /** Выделенные чаты архив-варианта списка. */
    private val selected: MutableState<Set<String>>,
) : () -> Unit {

    /** Закрыть строки свайпа; при выделении переключить чат, иначе открыть нижнее меню. */
    override fun invoke() {
        // Unlike the tap handler, rows are closed unconditionally and the action still runs in the
        // same call.
        rows.closeAll()
        // With a selection active, this toggles the chat rather than opening the menu.
        if (selected.value.isNotEmpty()) archivedChatsToggleSelected(
            selected,
            chat,
        ) else menus.more = chat
    }
}
