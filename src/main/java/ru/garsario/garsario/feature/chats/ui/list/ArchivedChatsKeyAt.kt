/*
 * Looks up the item at an index and returns its key.
 */
package ru.garsario.garsario.feature.chats.ui.list

class ArchivedChatsKeyAt(val key: (Any?) -> Any?, val items: List<Any?>) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = key(items[index])
}
