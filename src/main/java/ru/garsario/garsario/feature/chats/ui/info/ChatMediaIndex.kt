/*
 * Groups a chat's attachments into media, link and document lists, each empty by default, and sums
 * their sizes into one total.
 */
package ru.garsario.garsario.feature.chats.ui.info

import ru.garsario.garsario.feature.chats.ui.media.view.gallery.GalleryItem

/**
 * Индекс вложений чата: медиа, ссылки и документы.
 */
data class ChatMediaIndex(
    val media: List<GalleryItem> = emptyList(),
    val links: List<LinkEntry> = emptyList(),
    val docs: List<DocEntry> = emptyList(),
) {
    val total: Int get() = media.size + links.size + docs.size
}
