package ru.garsario.garsario.feature.chats.ui.chat

import kotlinx.coroutines.flow.FlowCollector

// Passes each emitted set of visible message ids to the view model.
internal class VisibleMessagesCollector(private val vm: ChatViewModel) : FlowCollector<Set<String>> {
    /**
     * Flow collection calls this one emission at a time.
     */
    override suspend fun emit(value: Set<String>) = vm.onVisibleMessages(value)
}
