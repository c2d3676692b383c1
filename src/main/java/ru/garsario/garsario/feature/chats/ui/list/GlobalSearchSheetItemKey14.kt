/*
 * Turns an element-based key function into an index-based one by looking up items[index] first.
 */
package ru.garsario.garsario.feature.chats.ui.list

class GlobalSearchSheetItemKey14(
    private val key: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when index is outside items; key receives the raw element.
     */
    override operator fun invoke(index: Int): Any? = key(items[index])
}
