/*
 * Maps a list index to the key of the UserPick at that position.
 */
package ru.garsario.garsario.feature.chats.ui.newchat

class KeyAt(
    private val key: (UserPick) -> String?,
    private val items: List<UserPick>,
) : (Int) -> String? {
    override fun invoke(i: Int): String? = key(items[i])
}
