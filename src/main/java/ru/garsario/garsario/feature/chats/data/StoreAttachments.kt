/*
 * Passes atts to setAttachments only when the stored row exists and belongs to chatId.
 */
package ru.garsario.garsario.feature.chats.data

internal suspend fun storeAttachments(repository: MessagesRepository, id: String, chatId: String, atts: List<Attachment>) {
    if (repository.dao.get(id)?.chatId == chatId) {
        repository.setAttachments(id, atts)
    }
}
