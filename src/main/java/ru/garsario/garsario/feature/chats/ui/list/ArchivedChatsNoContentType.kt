/*
 * A content-type function that returns null for every item it receives.
 */
package ru.garsario.garsario.feature.chats.ui.list

object ArchivedChatsNoContentType : (Any?) -> Nothing? {
  override fun invoke(item: Any?): Nothing? = null
}
