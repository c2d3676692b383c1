/*
 * The deletions run in parallel inside coroutineScope, so the call returns only after every one
 * has settled.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import java.util.concurrent.CancellationException

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

import ru.garsario.garsario.feature.chats.data.ChatMessage

// Deletes the messages concurrently; each entry tells whether that deletion succeeded.
internal suspend fun ChatViewModel.confirmDeleteResults(
    part: List<ChatMessage>,
): List<Boolean> = coroutineScope {
    // The results keep the order of part, and an empty part gives an empty list.
    part.map { message ->
        async {
            try {
                gw.deleteMessage(chatId, message.id)
                true
            } catch (e: CancellationException) {
                // Rethrowing cancellation lets scope cancellation stop all the deletions instead
                // of being counted as a failure.
                throw e
            } catch (e: Exception) {
                // Any other error becomes false, so one failed deletion neither aborts its
                // siblings nor throws.
                false
            }
        }
    }.awaitAll()
}
