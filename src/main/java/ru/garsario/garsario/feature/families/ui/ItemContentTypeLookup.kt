/*
 * Maps an index to the content type of the item there; out-of-range indexes throw.
 */
package ru.garsario.garsario.feature.families.ui

class ItemContentTypeLookup(private val contentType: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items.get(index))
    }
}
