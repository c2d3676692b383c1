/*
 * Maps a grid index to the key of the item at that position in items.
 */
package ru.garsario.garsario.feature.chats.ui.info

import ru.garsario.garsario.feature.chats.ui.media.view.gallery.GalleryItem

class MediaGridItemKey(
    private val key: (GalleryItem) -> Any,
    private val items: List<GalleryItem>,
) : (Int) -> Any {

    override fun invoke(item: Int): Any = key(items[item])
}
