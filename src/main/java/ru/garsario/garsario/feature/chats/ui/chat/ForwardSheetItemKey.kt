/*
 * Maps a list index to the key of items[index]; index must lie within items.
 */
package ru.garsario.garsario.feature.chats.ui.chat

class ForwardSheetItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
