/*
 * Adapts a per-item content-type function into a lookup by index over a fixed item list.
 */
package ru.garsario.garsario.feature.channels

class ChannelScreenItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
		return contentType(items[index])
    }
}
