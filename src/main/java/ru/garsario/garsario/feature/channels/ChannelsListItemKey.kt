/*
 * Wraps a per-item key function as a lookup by index into items.
 */
package ru.garsario.garsario.feature.channels

class ChannelsListItemKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
		return key(items[index])
    }
}
