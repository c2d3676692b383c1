/*
 * Turns an (index, item) key function into an index-only key lookup.
 */
package ru.garsario.garsario.feature.calls.log

internal class IndexedItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
