/*
 * Adapts the view model's confirm-add-people action into a no-argument callback.
 */
package ru.garsario.garsario.feature.chats.ui.chat

internal fun confirmAddPeopleCallback(vm: ChatViewModel): () -> Unit = { ->
    vm.confirmAddPeople()
}
