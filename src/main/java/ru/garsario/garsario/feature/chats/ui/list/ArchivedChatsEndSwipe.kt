package ru.garsario.garsario.feature.chats.ui.list

import ru.garsario.garsario.feature.chats.data.ChatSummary

/**
 * Второй обработчик свайпа строки в архив-варианте списка чатов.
 */
internal class ArchivedChatsEndSwipe(
    /** Чат, чью строку свайпает пользователь. */
    private val chat: ChatSummary,
    /** Контекстные меню списка чатов. */
    private val menus: ChatMenus,
    /** `ViewModel` архив-варианта списка чатов. */
    private val vm: ArchivedChatsViewModel,
    /** Идентификатор владельца строки. */
    private val rowOwner: String,
) : (SwipeKind) -> Unit {

    /** Выполнить архив-свайп строки. */
    override fun invoke(it: SwipeKind) {
        // Identical to the first swipe handler; change swipe behaviour inside
        // archivedChatsScreenOnSwipe so both stay in step.
        archivedChatsScreenOnSwipe(menus, vm, rowOwner, it, chat)
    }
}
