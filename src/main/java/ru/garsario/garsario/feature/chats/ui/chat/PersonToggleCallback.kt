/*
 * Turns person toggles into view model calls, passing each picked person unchanged.
 */
package ru.garsario.garsario.feature.chats.ui.chat

internal fun personToggleCallback(vm: ChatViewModel): (PersonPick) -> Unit = { p: PersonPick ->
    vm.togglePerson(p)
}
