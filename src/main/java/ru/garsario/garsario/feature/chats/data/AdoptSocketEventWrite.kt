/*
 * Routes a live socket event by name to the matching local write: new messages go to onNewMessage,
 * edits are upserted, deletes go through deleteIfSameChat, listens store parsed attachments and
 * reactions store reaction data. Event names outside these five write nothing.
 */
package ru.garsario.garsario.feature.chats.data

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

import ru.garsario.garsario.core.realtime.SocketEvent
import ru.garsario.garsario.core.storage.db.publishCapturedSession
import ru.garsario.garsario.core.storage.db.withTransaction

// Applies an adopted live socket event through a single capturedMessageWrite call. The ordered
// multi-statement writes run inside withTransaction.
internal suspend fun MessagesRepository.adoptSocketEventWrite(e: SocketEvent, chatId: String, data: JsonObject) {
    // Only deleted and edited events trigger this invalidation; new, listened and reaction events
    // do not.
    if (e.name == "message:deleted" || e.name == "message:edited") {
        // Unhide/reveal the conversation regardless of the write results; published before the captured write.
        db.publishCapturedSession { targetVisibility.invalidate() }
    }
    capturedMessageWrite {
        when (e.name) {
            "message:new" -> onNewMessage(chatId, data)
            "message:edited" -> {
                // Parsing happens before the transaction, so a parse failure throws without
                // opening one.
                val msg = ChatMessage.fromJson(data)
                db.withTransaction { upsertRetainedMessage(this, msg, chatId) }
            }
            "message:deleted" -> {
                // A missing id skips the delete without opening a transaction.
                str(data, "id")?.let { id -> db.withTransaction { deleteIfSameChat(this, id, chatId) } }
            }
            "message:listened" -> {
                val id = str(data, "id") ?: return@capturedMessageWrite
                // Non-object entries are dropped. An absent or non-array attachments field skips
                // the write, but an empty array still stores an empty list.
                val atts = (data["attachments"] as? JsonArray)
                    ?.mapNotNull { (it as? JsonObject)?.let { o -> Attachment.fromJson(o) } } ?: return@capturedMessageWrite
                db.withTransaction { storeAttachments(this, id, chatId, atts) }
            }
            "message:reaction" -> {
                str(data, "id")?.let { id -> db.withTransaction { storeReactions(this, id, chatId, data) } }
            }
        }
    }
}
