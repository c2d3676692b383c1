/*
 * Maps a list index to its item's content type through the given function; an out-of-range index
 * throws.
 */
package ru.garsario.garsario.feature.chats.ui.chat

class MessageListContentTypeAt(
  private val contentType: Function1<Any, Any?>,
  private val items: List<Any>,
) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
