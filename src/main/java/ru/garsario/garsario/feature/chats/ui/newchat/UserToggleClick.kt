/*
 * Click handler that calls onToggle with the user it was created for.
 */
package ru.garsario.garsario.feature.chats.ui.newchat

// Переключает выбор пользователя [user].
private class UserToggleClick(
    private val onToggle: (UserPick) -> Unit,
    private val user: UserPick,
) : () -> Unit {
    override fun invoke() = onToggle(user)
}
