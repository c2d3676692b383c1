package ru.garsario.garsario.feature.chats.ui.list

import ru.garsario.garsario.feature.chats.data.ChatSummary

/** Set the pin flag on every selected chat that isn't already in that state. */
internal suspend fun ChatsListViewModel.pinSelected(picked: List<ChatSummary>, target: Boolean) {
    for (c in picked.filter { it.pinned != target }) {
        try {
            chats.setPinned(c.id, target)
        } catch (e: Exception) {
            // Pin errors use pinErrorText, not ApiErrors; remaining chats are left unchanged.
            _messages.trySend(pinErrorText(e))
            return
        }
    }
}
