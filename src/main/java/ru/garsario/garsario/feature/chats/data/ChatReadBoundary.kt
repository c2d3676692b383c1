package ru.garsario.garsario.feature.chats.data

/**
 * Commits only while the chat is visible, the boundary existed and is unchanged, and the intent is
 * still current.
 */
fun canCommitRead(
    before: ReadBoundary,
    now: ReadBoundary,
    intent: Long,
    currentIntent: Long,
    visible: Boolean,
): Boolean = visible && before.exists && before == now && intent == currentIntent

/**
 * Where a chat's read stands: whether the chat row exists, the time of its last message and the
 * ids of the server messages from then on (plus the summary's last message id).
 */
data class ReadBoundary(val exists: Boolean, val at: Long?, val ids: Set<String>) {
    companion object {
        fun of(chat: ChatSummary?, ids: Set<String>): ReadBoundary =
            ReadBoundary(chat != null, chat?.lastAt?.toEpochMilli(), ids)
    }
}
