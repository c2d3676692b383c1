package ru.garsario.garsario.ui.avatar

internal fun storyBadgeTone115(
    result: StoryBadgeResult115?,
    nowMillis: Long,
): StoryBadgeTone115 {
    if (result == null) return StoryBadgeTone115.None
    val stories = result.stories ?: return StoryBadgeTone115.None
    val active = stories.filter { it.expiresAtMillis > nowMillis }
    return when {
        active.any { !it.seen } -> StoryBadgeTone115.Unseen
        // Any unseen active story wins; AllSeen also needs a complete result, so partial lists
        // show None.
        active.isNotEmpty() && result.complete -> StoryBadgeTone115.AllSeen
        else -> StoryBadgeTone115.None
    }
}
