package ru.garsario.garsario.feature.chats.data

/**
 * The client-side send lifecycle of an optimistic message: [Sent], [Sending] or [Failed].
 * [key] is the stable string form used for persistence.
 */
enum class SendStatus(val key: String) {
    /**
     * These keys are persisted. Renaming one makes stored values decode as Sent.
     */
    Sent("sent"),
    Sending("sending"),
    Failed("failed");

    companion object {
        /** Decode a persisted [key]; a missing or unknown value decodes as [Sent]. */
        fun fromKey(k: String?): SendStatus = entries.firstOrNull { it.key == k } ?: Sent
    }
}
