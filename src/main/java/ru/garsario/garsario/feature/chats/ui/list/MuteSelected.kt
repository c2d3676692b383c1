package ru.garsario.garsario.feature.chats.ui.list

import ru.garsario.garsario.core.api.ApiErrors
import ru.garsario.garsario.feature.chats.data.ChatSummary

/** Set the mute flag on every selected chat that isn't already in that state. */
internal suspend fun ChatsListViewModel.muteSelected(picked: List<ChatSummary>, target: Boolean) {
    // Chats already in the target state are skipped, so they cost no call.
    for (c in picked.filter { it.muted != target }) {
        try {
            chats.setMuted(c.id, target)
        } catch (e: Exception) {
            _messages.trySend(ApiErrors.message(e))
            return
        }
    }
}
