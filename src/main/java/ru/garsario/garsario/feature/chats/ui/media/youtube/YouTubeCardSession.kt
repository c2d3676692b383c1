/*
 * Value type holding an owner with epoch and generation counters; equality compares all three
 * fields.
 */
package ru.garsario.garsario.feature.chats.ui.media.youtube

data class YouTubeCardSession(
    val owner: String,
    val epoch: Long,
    internal val generation: Long,
)
