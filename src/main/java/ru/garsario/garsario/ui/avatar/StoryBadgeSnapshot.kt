/*
 * Holds an optional owner badge and per-user badge results, both empty by default.
 */
package ru.garsario.garsario.ui.avatar

internal data class StoryBadgeSnapshot(
    val owner: StoryBadgeOwner? = null,
    val users: Map<String, StoryBadgeResult> = emptyMap(),
)
