/*
 * Maps any valid index to null; an out-of-range index still throws.
 */
package ru.garsario.garsario.feature.calls.log

internal class ItemPlaceholder(private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
