package ru.garsario.garsario.ui.avatar

interface StoryBadgeLoader115 {
    /**
     * Suspends, so call it from a coroutine. It takes both owner and userId.
     */
    suspend fun load(owner: StoryBadgeOwner115, userId: String): StoryBadgeResult115
}
