/*
 * Adapts a per-item content-type function to the index-based lambda a lazy grid expects by looking
 * the item up in items.
 */
package ru.garsario.garsario.feature.chats.ui.info

import ru.garsario.garsario.feature.chats.ui.media.view.gallery.GalleryItem

class MediaGridContentType(
    private val contentType: (GalleryItem) -> Any?,
    private val items: List<GalleryItem>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
