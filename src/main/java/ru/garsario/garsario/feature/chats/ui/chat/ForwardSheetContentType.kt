/*
 * Maps a list index to the content type of items[index], for index-based lazy list APIs.
 */
package ru.garsario.garsario.feature.chats.ui.chat

class ForwardSheetContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
