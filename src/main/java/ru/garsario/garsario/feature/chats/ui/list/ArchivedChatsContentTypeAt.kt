/*
 * Looks up the item at an index and returns its content type.
 */
package ru.garsario.garsario.feature.chats.ui.list

class ArchivedChatsContentTypeAt(val contentType: (Any?) -> Any?, val items: List<Any?>) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
