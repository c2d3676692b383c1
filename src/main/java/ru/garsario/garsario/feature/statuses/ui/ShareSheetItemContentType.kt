/*
 * Turns a per-item contentType function into an index-based one for lazy list items.
 */
package ru.garsario.garsario.feature.statuses.ui

internal class ShareSheetItemContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(index: Int): Any? = contentType(items[index])
}
