/*
 * Fetches one user's story badge data on behalf of a given owner.
 */
package ru.garsario.garsario.ui.avatar

interface StoryBadgeLoader {
    /**
     * Suspends, so call it from a coroutine. It takes both owner and userId.
     */
    suspend fun load(owner: StoryBadgeOwner, userId: String): StoryBadgeResult
}
