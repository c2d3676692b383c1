package ru.garsario.garsario.ui.avatar

/**
 * Data class equality compares accountId and epoch, so owners differing in epoch are unequal.
 */
data class StoryBadgeOwner115(
    val accountId: String,
    val epoch: Long
)
