/*
 * Holds the single StoryBadgeStore that every story ring reads and demands from.
 */
package ru.garsario.garsario.ui.avatar

object AvatarStoryBadges {
    /**
     * One store shared by every caller that reaches it through this object.
     */
    val store: StoryBadgeStore = StoryBadgeStore()
}
