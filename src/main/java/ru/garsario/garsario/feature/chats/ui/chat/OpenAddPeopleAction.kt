/*
 * Wraps viewModel.openAddPeople as a zero-argument function for UI callbacks.
 */
package ru.garsario.garsario.feature.chats.ui.chat

internal class OpenAddPeopleAction(private val viewModel: ChatViewModel) : () -> Unit {
    override fun invoke() = viewModel.openAddPeople()
}
