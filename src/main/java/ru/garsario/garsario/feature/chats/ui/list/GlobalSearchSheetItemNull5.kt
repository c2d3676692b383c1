/*
 * An element function that ignores its argument and always returns null.
 */
package ru.garsario.garsario.feature.chats.ui.list

object GlobalSearchSheetItemNull5 : (Any) -> Void? {
    /**
     * Returns null for every element, whatever it is given.
     */
    override operator fun invoke(it: Any): Void? = null
}
