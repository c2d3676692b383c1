package ru.garsario.garsario.feature.chats.data

/**
 * Reads the chat's current read boundary together with its manual read intent,
 * or returns null when the caller is no longer current.
 */
internal suspend fun readBoundaryWithIntent(
    repository: ChatListRepository,
    chatId: String,
    isCurrent: () -> Boolean,
): Pair<ReadBoundary, Long>? =
    if (!isCurrent()) null
    else repository.boundary(chatId) to (repository.manualIntents[chatId] ?: 0L)
