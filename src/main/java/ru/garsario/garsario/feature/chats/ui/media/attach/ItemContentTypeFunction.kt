/*
 * Maps a grid index to its item's content type.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

private class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside the items list throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
