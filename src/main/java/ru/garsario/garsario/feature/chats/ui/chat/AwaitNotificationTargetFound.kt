/*
 * Waits for the gateway to find the target message in this chat while the revision stays current,
 * and logs a completion stage only if it still does.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import ru.garsario.garsario.core.log.UiPerformance

internal suspend fun ChatViewModel.awaitNotificationTargetFound(
    messageId: String,
    queuedAt: Long,
    revision: Long,
    ownsIntent: () -> Boolean,
): Boolean {
    val found = gw.targetMessage(chatId, messageId) { current(revision, this, ownsIntent) }
    // Checked again after the search, since the intent may have been superseded while the search
    // was suspended.
    if (current(revision, this, ownsIntent)) {
        UiPerformance.stage("notification-target-complete", queuedAt)
    }
    return found
}
