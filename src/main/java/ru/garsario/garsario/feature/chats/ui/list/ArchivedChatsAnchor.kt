package ru.garsario.garsario.feature.chats.ui.list

import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.ui.motion.contextAnchor

/**
 * Обработчик позиции строки в архив-варианте списка чатов.
 */
internal class ArchivedChatsAnchor(
    /** Контекстные меню списка чатов. */
    private val menus: ChatMenus,
    /** Чат, строка которого публикует позицию. */
    private val chat: ChatSummary,
) : (LayoutCoordinates) -> Unit {

    /** Сохранить bounds строки в оконных координатах. */
    override fun invoke(it: LayoutCoordinates) {
        // Keyed by chat id, so each layout pass overwrites the old bounds and the menu anchors to
        // the row's latest position.
        menus.anchors[chat.id] = it.boundsInWindow().contextAnchor()
    }
}
