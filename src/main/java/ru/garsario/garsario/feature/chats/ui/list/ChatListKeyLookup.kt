/*
 * Turns a per-item key function into an index-based lookup over items.
 */
package ru.garsario.garsario.feature.chats.ui.list

class ChatListKeyLookup<T>(
    private val key: Function1<T, Any?>,
    private val items: List<T>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
