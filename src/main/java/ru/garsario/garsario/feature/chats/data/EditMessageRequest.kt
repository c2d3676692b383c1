/*
 * Sends an edit of a message's text to the server, parses the returned message, and writes it to
 * local storage through upsertEdited inside a database transaction.
 */
package ru.garsario.garsario.feature.chats.data

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import ru.garsario.garsario.core.api.RequestSessionEpoch
import ru.garsario.garsario.core.storage.db.checkCapturedSession
import ru.garsario.garsario.core.storage.db.withTransaction

suspend fun MessagesRepository.edit(session: RequestSessionEpoch, chatId: String, messageId: String, text: String): ChatMessage {
    val body     = buildJsonObject { put("text", text) }
    val response = api.edit(chatId, messageId, body, session)
    val updated  = ChatMessage.fromJson(response)
    db.checkCapturedSession()
    // A response for a different message or chat throws IllegalStateException before anything is
    // written locally.
    check(updated.id == messageId && updated.chatId == chatId) { "Unexpected edited message" }
    db.withTransaction {
        upsertEdited(updated)
    }
    return updated
}
