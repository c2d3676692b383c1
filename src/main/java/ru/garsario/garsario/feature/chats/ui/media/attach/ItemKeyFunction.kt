/*
 * Maps a grid index to its item's key.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

private class ItemKeyFunction(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * An index outside the items list throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
