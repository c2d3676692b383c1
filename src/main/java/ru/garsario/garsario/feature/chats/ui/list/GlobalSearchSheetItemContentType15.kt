/*
 * Turns an element-based contentType function into an index-based one by looking up items[index]
 * first.
 */
package ru.garsario.garsario.feature.chats.ui.list

class GlobalSearchSheetItemContentType15(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when index is outside items; contentType receives the raw
     * element.
     */
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
