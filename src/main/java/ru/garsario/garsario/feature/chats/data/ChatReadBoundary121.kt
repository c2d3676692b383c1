package ru.garsario.garsario.feature.chats.data

/**
 * Commits only while the chat is visible, the boundary existed and is unchanged, and the intent is
 * still current.
 */
fun canCommitRead121(
    before: ReadBoundary121,
    now: ReadBoundary121,
    intent: Long,
    currentIntent: Long,
    visible: Boolean,
): Boolean = visible && before.exists && before == now && intent == currentIntent
