/*
 * Marks the picked chats read one at a time, in list order, and reports the first failure through
 * the view model's message channel.
 */
package ru.garsario.garsario.feature.chats.ui.list

import ru.garsario.garsario.core.api.ApiErrors
import ru.garsario.garsario.feature.chats.data.ChatSummary

/** Mark every selected chat as read. */
internal suspend fun ChatsListViewModel.markReadSelected(picked: List<ChatSummary>) {
    for (c in picked) {
        try {
            chats.markRead(c.id)
        } catch (e: Exception) {
            _messages.trySend(ApiErrors.message(e))
            // Stops at the first failure, so chats before it stay read and the rest are left
            // unmarked.
            return
        }
    }
}
