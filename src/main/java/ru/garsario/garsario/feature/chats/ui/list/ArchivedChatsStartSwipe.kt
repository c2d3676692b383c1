package ru.garsario.garsario.feature.chats.ui.list

import ru.garsario.garsario.feature.chats.data.ChatSummary

/**
 * Первый обработчик свайпа строки в архив-варианте списка чатов.
 */
internal class ArchivedChatsStartSwipe(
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
        // All inputs are captured at construction, so a row reused for another chat needs a new
        // handler.
        archivedChatsScreenOnSwipe(menus, vm, rowOwner, it, chat)
    }
}
