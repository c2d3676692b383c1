/*
 * Parses the "reactions" field of data and saves it for the message only when the stored row
 * exists under chatId.
 */
package ru.garsario.garsario.feature.chats.data

import kotlinx.serialization.json.JsonObject

suspend fun storeReactions(repository: MessagesRepository, id: String, chatId: String, data: JsonObject) {
    if (repository.dao.get(id)?.chatId == chatId) {
        val parsed = ChatMessage.parseReactions(data["reactions"])
        repository.setReactions(id, parsed)
    }
}
