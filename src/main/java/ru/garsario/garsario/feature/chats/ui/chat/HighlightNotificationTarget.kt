/*
 * Checks that the notification's message belongs to this chat, then grows the feed limit if the
 * message is not yet loaded and waits briefly for it to appear. It highlights the message only if
 * it is then in the feed and the revision is still current.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import ru.garsario.garsario.core.log.UiPerformance

internal suspend fun ChatViewModel.highlightNotificationTarget(
    messageId: String,
    queuedAt: Long,
    revision: Long,
    ownsIntent: () -> Boolean,
): Boolean {
    val message = gw.findMessage(messageId)
    if (message?.chatId != chatId || !current(revision, this, ownsIntent)) return false
    if (!inFeed(messageId)) {
        // Widen the feed so it reaches the target, then wait for it to show up
        limit.update { current ->
            maxOf(current, (gw.countMessages(chatId) ?: 0) + 200)
        }
        // A timeout gives null, which is ignored; the re-check below decides the outcome.
        withTimeoutOrNull(3000L) {
            messages.first { rows -> rows.any { row -> row.id == messageId } }
        }
    }
    // The ownership check repeats because the wait above suspends.
    if (!inFeed(messageId) || !current(revision, this, ownsIntent)) return false
    highlight(messageId)
    UiPerformance.stage("notification-highlight-request", queuedAt)
    return true
}
