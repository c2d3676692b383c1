/*
 * Adapts a per-item content-type function to an index-based lookup by passing items[index] to it.
 */
package ru.garsario.garsario.feature.chats.ui.list

class ChatListContentTypeLookup<T>(
    private val contentType: Function1<T, Any?>,
    private val items: List<T>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
