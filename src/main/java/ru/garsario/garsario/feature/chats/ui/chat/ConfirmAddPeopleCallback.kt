package ru.garsario.garsario.feature.chats.ui.chat

/**
 * Returns a no-argument callback that confirms the add-people selection.
 */
private fun confirmAddPeopleCallback(vm: ChatViewModel): () -> Unit = { ->
    vm.confirmAddPeople()
}
