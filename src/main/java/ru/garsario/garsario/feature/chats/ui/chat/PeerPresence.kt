package ru.garsario.garsario.feature.chats.ui.chat

import java.time.Instant

/** Snapshot of the DM peer's presence. */
data class PeerPresence(
    val online: Boolean = false,
    val lastSeenAt: Instant? = null,
    val hidden: Boolean = false,
    val gender: String? = null,
)
