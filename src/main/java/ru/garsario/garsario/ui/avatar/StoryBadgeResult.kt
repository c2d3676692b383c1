/*
 * Bundles a list of story items with a completeness flag, and equality compares both.
 */
package ru.garsario.garsario.ui.avatar

data class StoryBadgeResult(
    val stories: List<StoryBadgeItem>,
    val complete: Boolean
)
