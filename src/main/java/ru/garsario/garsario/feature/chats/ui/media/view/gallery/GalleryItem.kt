/*
 * Pairs one chat message with one of its attachments as a gallery entry, identified by a string
 * key built from both.
 */
package ru.garsario.garsario.feature.chats.ui.media.view.gallery

import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.feature.chats.data.ChatMessage
import ru.garsario.garsario.feature.chats.ui.media.MediaRules

data class GalleryItem(val message: ChatMessage, val attachment: Attachment) {
    val key: String get() = keyOf(message.id, attachment.url)
    val isVideo: Boolean get() = MediaRules.kindOf(attachment.kind) == MediaRules.Kind.Video

    companion object {
        /**
         * Joins the id and url with a bar, so message m1 with url u gives m1|u; GalleryRules
         * matches items by this key.
         */
        fun keyOf(messageId: String, url: String): String = "$messageId|$url"
    }
}
