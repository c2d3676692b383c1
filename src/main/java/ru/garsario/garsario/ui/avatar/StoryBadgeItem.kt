/*
 * Carries one story's id, its seen flag and its expiry time in milliseconds.
 */
package ru.garsario.garsario.ui.avatar

data class StoryBadgeItem(
    val storyId: String,
    val seen: Boolean,
    val expiresAtMillis: Long
)
