/*
 * Queues a text-only message under the given local id, with no attachments.
 */
package ru.garsario.garsario.feature.chats.data

internal suspend fun ChatOutbox.enqueueVisibleText(
    chatId: String,
    text: String,
    replyTo: ChatMessage?,
    msgId: String,
    session: ChatOutbox.SendingSession,
    revision: Long,
): String {
    // Enqueuing is allowed only while the chat list's visibility stamp still equals the revision
    // the caller captured.
    val visibleWhen = { chatList.messageVisibilityStamp() == revision }
    return enqueue(
        chatId = chatId,
        text = text,
        atts = emptyList(),
        replyTo = replyTo,
        canEnqueue = visibleWhen,
        localId = msgId,
        session = session,
    )
}
