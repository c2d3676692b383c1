package ru.garsario.garsario.feature.chats.ui.chat

import java.time.Instant

/**
 * The chat surface (session epoch, visibility revision, chat and clear time)
 * that a quote target belongs to.
 */
data class QuoteScope(
    val sessionEpoch: Long,
    val visibilityRevision: Long,
    val chatId: String,
    val clearedAt: Instant?,
)
