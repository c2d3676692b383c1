/*
 * Maps a list index to the content type of the UserPick at that position.
 */
package ru.garsario.garsario.feature.chats.ui.newchat

class ContentTypeAt(
    private val contentType: (UserPick) -> Any?,
    private val items: List<UserPick>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
