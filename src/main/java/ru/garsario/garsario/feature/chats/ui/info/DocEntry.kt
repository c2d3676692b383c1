package ru.garsario.garsario.feature.chats.ui.info

import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.feature.chats.data.ChatMessage

/**
 * Вложение-документ вместе с сообщением, к которому оно относится.
 */
data class DocEntry(
    val message: ChatMessage,
    val attachment: Attachment,
) {

    /** Ключ = пара (сообщение, вложение). */
    val key: String get() = message.id + "|" + attachment.url
}
