/*
 * Pairs an account id with an epoch value, and equality compares both fields.
 */
package ru.garsario.garsario.ui.avatar

data class StoryBadgeOwner(
    val accountId: String,
    val epoch: Long
)
