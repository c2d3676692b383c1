/*
 * Stores a batch of older messages, merging each with any stored row through retainImmediateMedia,
 * then writing all rows in one upsertAll call.
 */
package ru.garsario.garsario.feature.chats.data

import ru.garsario.garsario.core.storage.db.checkCapturedSession
import ru.garsario.garsario.feature.chats.data.db.MessageRow

internal suspend fun MessagesRepository.storeOlder(older: List<ChatMessage>) {
    db.checkCapturedSession()
    val rows = older.map { message ->
        val previous = dao.get(message.id)?.toModel()
        MessageRow.from(retainImmediateMedia(message, previous))
    }
    dao.upsertAll(rows)
}
