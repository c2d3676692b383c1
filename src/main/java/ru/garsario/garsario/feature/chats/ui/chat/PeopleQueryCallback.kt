/*
 * Forwards each string typed into the people query to the view model.
 */
package ru.garsario.garsario.feature.chats.ui.chat

internal fun peopleQueryCallback(vm: ChatViewModel): (String) -> Unit = { v: String ->
    vm.onPeopleQuery(v)
}
