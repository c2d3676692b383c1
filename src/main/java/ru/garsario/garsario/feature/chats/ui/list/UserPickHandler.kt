/*
 * Click callback for a picked user that passes only that user's id to onUser.
 */
package ru.garsario.garsario.feature.chats.ui.list

import ru.garsario.garsario.feature.chats.ui.newchat.UserPick

internal class UserPickHandler(
    private val actions: ChatsListActions,
    private val user: UserPick,
) : () -> Unit {
    override fun invoke() = actions.onUser(user.id)
}
