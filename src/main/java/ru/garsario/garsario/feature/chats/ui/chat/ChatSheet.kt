package ru.garsario.garsario.feature.chats.ui.chat

import ru.garsario.garsario.feature.chats.data.ChatMessage

// ── Sheets ────────────────────────────────────────────────────────────────

/** The message-level sheet the user has open. */
internal sealed interface ChatSheet {
    /** Actions for message [m]. */
    data class Actions(val m: ChatMessage) : ChatSheet
    /** Pending message [m]. */
    data class Pending(val m: ChatMessage) : ChatSheet
    /** Moderation for message [m]. */
    data class Moderation(val m: ChatMessage) : ChatSheet
    /** Forward [single], which may be null. */
    data class Forward(val single: ChatMessage?) : ChatSheet
}
