/*
 * Turns an item-key function into a lookup by list index.
 */
package ru.garsario.garsario.feature.channels

private class ItemKeyAt(
    private val key: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
