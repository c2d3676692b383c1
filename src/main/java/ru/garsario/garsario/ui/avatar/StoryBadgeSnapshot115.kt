package ru.garsario.garsario.ui.avatar

/**
 * Both fields default to empty, so a bare snapshot carries no owner or users.
 */
internal data class StoryBadgeSnapshot115(
    val owner: StoryBadgeOwner115? = null,
    val users: Map<String, StoryBadgeResult115> = emptyMap(),
)
