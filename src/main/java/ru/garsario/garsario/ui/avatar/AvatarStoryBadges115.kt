package ru.garsario.garsario.ui.avatar

object AvatarStoryBadges115 {
    /**
     * One store shared by every caller that reaches it through this object.
     */
    val store: StoryBadgeStore115 = StoryBadgeStore115()
}
