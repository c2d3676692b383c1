/*
 * Wraps the view model's close-add-people action as a no-argument callback.
 */
package ru.garsario.garsario.feature.chats.ui.chat

internal fun closeAddPeopleCallback(vm: ChatViewModel): () -> Unit = { ->
    vm.closeAddPeople()
}
