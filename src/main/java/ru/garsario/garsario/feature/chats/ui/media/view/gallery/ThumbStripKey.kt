package ru.garsario.garsario.feature.chats.ui.media.view.gallery

/** Тип содержимого превью не задан: всегда null. */
internal class ThumbStripKey(private val items: List<GalleryItem>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Throws IndexOutOfBoundsException when index is outside items; the element is not used.
        items[index]
        return null
    }
}
