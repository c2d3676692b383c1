package ru.garsario.garsario.ui.avatar

/**
 * Data class equality covers both the stories list and the complete flag.
 */
data class StoryBadgeResult115(
    val stories: List<StoryBadgeItem115>,
    val complete: Boolean
)
