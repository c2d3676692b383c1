package ru.garsario.garsario.feature.chats.data

/**
 * Marks the chat as cleared at [at] and drops the server messages up to it.
 */
internal suspend fun clearChatHistory(
    repository: ChatListRepository,
    chatId: String,
    at: Long,
) {
    // at must stay below Long.MAX_VALUE, or at + 1 below wraps around.
    repository.dao.markCleared(chatId, at)
    // Deletes server messages up to and including `at`.
    repository.messagesDao.deleteServerBefore(chatId, at + 1)
}
