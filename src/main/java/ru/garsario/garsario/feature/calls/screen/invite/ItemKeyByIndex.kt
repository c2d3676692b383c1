/*
 * Maps a list index to a key by fetching items[index] and applying key; an out-of-range index
 * throws.
 */
package ru.garsario.garsario.feature.calls.screen.invite

private class ItemKeyByIndex(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any {
        val item = items[index]
        return key.invoke(item)
    }
}
