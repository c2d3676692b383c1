package ru.garsario.garsario.feature.chats.ui.info

import ru.garsario.garsario.feature.chats.data.ChatMessage

/** A URL paired with the message it came from. */
data class LinkEntry(
    val message: ChatMessage,
    val url: String,
) {
    /**
     * Joins message id and URL so each link in each message gets a distinct key.
     */
    val key: String get() = "${message.id}|$url"
}
