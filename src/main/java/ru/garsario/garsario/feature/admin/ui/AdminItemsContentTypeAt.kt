/*
 * Adapts an item-based content-type function to an index lookup over items.
 */
package ru.garsario.garsario.feature.admin.ui

class AdminItemsContentTypeAt(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
