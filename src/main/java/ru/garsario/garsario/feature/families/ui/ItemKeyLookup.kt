/*
 * Maps an index to the key of the item there; out-of-range indexes throw.
 */
package ru.garsario.garsario.feature.families.ui

class ItemKeyLookup(private val key: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key.invoke(items.get(index))
    }
}
