/*
 * Deletes a stored message only when its row exists and belongs to chatId.
 */
package ru.garsario.garsario.feature.chats.data

suspend fun deleteIfSameChat(repository: MessagesRepository, id: String, chatId: String) {
    if (repository.dao.get(id)?.chatId == chatId) {
        repository.dao.delete(id)
    }
}
