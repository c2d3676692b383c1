/*
 * Clears the finished read job and requests another read if the newest non-pending message has
 * changed from the tail it handled.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import kotlinx.coroutines.Job

internal fun ChatViewModel.onVisibleReadJobDone(
    job: Job,
    tail: String,
) {
    if (visibleReadJob === job) visibleReadJob = null
    val latest = renderedFeed.value.messages
        .firstOrNull { message -> !message.isPending }
        ?.id
    if (latest != tail) requestVisibleRead()
}
