/*
 * Lists the three badge states that storyBadgeTone can return for an avatar.
 */
package ru.garsario.garsario.ui.avatar

/**
 * None covers a null result, missing stories, and all stories expired.
 */
internal enum class StoryBadgeTone {
    None,
    Unseen,
    AllSeen,
}
