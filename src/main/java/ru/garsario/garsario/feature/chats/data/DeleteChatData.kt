/*
 * Deletes a chat's stored row, then every server message stored for it.
 */
package ru.garsario.garsario.feature.chats.data

internal suspend fun deleteChatData(
    repository: ChatListRepository,
    chatId: String,
) {
    repository.dao.delete(chatId)
    repository.messagesDao.deleteAllServer(chatId)
}
