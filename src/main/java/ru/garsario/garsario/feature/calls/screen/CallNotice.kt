package ru.garsario.garsario.feature.calls.screen

/**
 * A single call toast. [id] separates repeats of equal text so a re-show replays
 * the toast instead of being squashed by StateFlow equality.
 */
data class CallNotice(
    val id: Long,
    val text: String,
)
