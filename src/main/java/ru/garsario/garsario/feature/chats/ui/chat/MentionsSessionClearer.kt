package ru.garsario.garsario.feature.chats.ui.chat

import kotlinx.coroutines.flow.FlowCollector

internal class MentionsSessionClearer(
    private val viewModel: ChatViewModel,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        // The emitted value is ignored: every emission, null included, clears mentionsSession.
        viewModel.mentionsSession.clear()
    }
}
