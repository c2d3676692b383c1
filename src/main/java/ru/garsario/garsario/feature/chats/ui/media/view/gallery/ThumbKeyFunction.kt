/*
 * Adapts key to an index-only function via items[index], which throws for out-of-range indices.
 */
package ru.garsario.garsario.feature.chats.ui.media.view.gallery

class ThumbKeyFunction(private val key: (Int, GalleryItem) -> Any, private val items: List<GalleryItem>) :
    (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
