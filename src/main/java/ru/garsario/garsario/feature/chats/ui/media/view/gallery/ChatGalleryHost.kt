package ru.garsario.garsario.feature.chats.ui.media.view.gallery

import ru.garsario.garsario.feature.chats.data.ChatMessage
import ru.garsario.garsario.feature.chats.data.ChatSummary

/**
 * Хост галереи медиа: действия над сообщениями (ответ, реакция, пересылка,
 * удаление, переход к сообщению в чате). Предоставляется через
 * [LocalChatGalleryHost]; по умолчанию там null.
 */
interface ChatGalleryHost {
    /** id текущего пользователя. */
    val myId: String?

    /** Является ли текущий пользователь админом. */
    val isAdmin: Boolean

    /** Режим только для чтения; по умолчанию выключен. */
    val readOnly: Boolean get() = false

    /** Поставить реакцию [emoji] на сообщение. */
    fun react(m: ChatMessage, emoji: String)

    /** Ответить на сообщение. */
    fun reply(m: ChatMessage)

    /** Показать это сообщение в чате. */
    fun showInChat(m: ChatMessage)

    /** Чаты-цели пересылки. */
    fun forwardTargets(): List<ChatSummary>

    /** Переслать [m] в чат [target]. */
    fun forward(target: ChatSummary, m: ChatMessage)

    /** Удалить сообщение. */
    fun delete(m: ChatMessage)
}
