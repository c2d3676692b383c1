/*
 * Turns an item key function into an index lookup over items.
 */
package ru.garsario.garsario.feature.admin.ui

class AdminItemsKeyAt(
    private val key: (item: Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
