/*
 * Converts chat messages between the domain ChatMessage model and a flat Room row, in both
 * directions. from builds a row from a message: it encodes attachments, reactions and any uploaded
 * attachments as JSON text and picks the sortKey from the pending state. toModel reverses this and
 * decodes the JSON leniently, so malformed text becomes an empty or null value instead of an
 * exception. The attachment helpers in the companion serve both directions and uploaded, and they
 * pass the same flag each way.
 */
package ru.garsario.garsario.feature.chats.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import ru.garsario.garsario.core.api.xionJson
import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.feature.chats.data.ChatMessage
import ru.garsario.garsario.feature.chats.data.SendStatus

/**
 * A message as a flat row. List / map columns
 * are stored as JSON strings -
 * reactions map {emoji: [userIds]} and attachments as a JSON array;
 * they are parsed back with Attachment.fromJson. Pending messages get
 * sortKey PENDING_BASE + queuedAt, so they sort after all real messages,
 * which are keyed by createdAt.
 */
@Entity(
    tableName = "messages",
    indices = [Index(value = ["chatId", "sortKey"]), Index("pending")],
)
data class MessageRow(
    @PrimaryKey val id: String,
    val chatId: String,
    val senderId: String,
    val text: String?,
    val createdAt: Long,
    val sortKey: Long,
    val senderName: String,
    val senderAvatar: String?,
    val attachmentsJson: String,
    val replyToId: String?,
    val replyToText: String?,
    val replyToSender: String?,
    val replyToDeleted: Boolean,
    val editedAt: Long?,
    val reactionsJson: String?,
    val forwardedFrom: String?,
    val status: String,
    val type: String,
    val callJson: String?,
    val pending: Boolean,
    val uploadedJson: String?,
) {
    /**
     * Rebuilds the domain message, turning the millisecond columns back into Instants. A null or
     * unparseable reactionsJson gives an empty map, and an unparseable callJson gives a null call,
     * so a damaged row still loads. The status text is mapped back through SendStatus.fromKey.
     */
    fun toModel(): ChatMessage = ChatMessage(
        id = id,
        chatId = chatId,
        senderId = senderId,
        text = text,
        createdAt = Instant.ofEpochMilli(createdAt),
        senderName = senderName,
        senderAvatar = senderAvatar,
        attachments = parseAttachments(attachmentsJson),
        replyToId = replyToId,
        replyToText = replyToText,
        replyToSender = replyToSender,
        replyToDeleted = replyToDeleted,
        editedAt = editedAt?.let(Instant::ofEpochMilli),
        reactions = reactionsJson?.let { runCatching { ChatMessage.parseReactions(xionJson.parseToJsonElement(it)) }.getOrNull() } ?: emptyMap(),
        forwardedFrom = forwardedFrom,
        status = SendStatus.fromKey(status),
        type = type,
        call = callJson?.let { runCatching { xionJson.parseToJsonElement(it).jsonObject }.getOrNull() },
    )

    /**
     * Returns null when no uploaded list was stored, and an empty list when one was stored but
     * cannot be read.
     */
    fun uploaded(): List<Attachment>? = uploadedJson?.let { parseAttachments(it) }

    companion object {
        /** Pending ключи хранятся как BASE+queuedAt - всегда больше любого реального createdAt. */
        const val PENDING_BASE = 4_000_000_000_000L

        /**
         * queuedAt affects only pending messages; when it is null, the message's own createdAt is
         * used instead. Example: a pending message queued at 1_700_000_000_000 gets sortKey
         * 5_700_000_000_000, while a sent message created at that moment gets 1_700_000_000_000.
         * The createdAt column stays unchanged in both cases. Empty reactions are stored as null,
         * and toModel reads that back as an empty map.
         */
        fun from(m: ChatMessage, queuedAt: Long? = null, uploaded: List<Attachment>? = null): MessageRow {
            val pending = m.isPending
            return MessageRow(
                id = m.id,
                chatId = m.chatId,
                senderId = m.senderId,
                text = m.text,
                createdAt = m.createdAt.toEpochMilli(),
                sortKey = if (pending) PENDING_BASE + (queuedAt ?: m.createdAt.toEpochMilli()) else m.createdAt.toEpochMilli(),
                senderName = m.senderName,
                senderAvatar = m.senderAvatar,
                attachmentsJson = attachmentsToJson(m.attachments),
                replyToId = m.replyToId,
                replyToText = m.replyToText,
                replyToSender = m.replyToSender,
                replyToDeleted = m.replyToDeleted,
                editedAt = m.editedAt?.toEpochMilli(),
                reactionsJson = if (m.reactions.isEmpty()) null else reactionsToJson(m.reactions),
                forwardedFrom = m.forwardedFrom,
                status = m.status.key,
                type = m.type,
                callJson = m.call?.toString(),
                pending = pending,
                uploadedJson = uploaded?.let { attachmentsToJson(it) },
            )
        }

        /**
         * Encodes each attachment with toJson(true). parseAttachments reads them with
         * fromJson(..., true), so the two flags must change together.
         */
        fun attachmentsToJson(list: List<Attachment>): String =
            JsonArray(list.map { it.toJson(true) }).toString()

        /**
         * Skips elements that are not JSON objects, as well as objects for which
         * Attachment.fromJson returns null. Invalid JSON or a non-array value gives an empty list
         * instead of an error.
         */
        fun parseAttachments(json: String): List<Attachment> = runCatching {
            xionJson.parseToJsonElement(json).jsonArray.mapNotNull { (it as? JsonObject)?.let { o -> Attachment.fromJson(o, true) } }
        }.getOrDefault(emptyList())

        /**
         * Writes each entry as emoji mapped to an array of user-id strings. This is the shape that
         * toModel hands back to ChatMessage.parseReactions.
         */
        private fun reactionsToJson(r: Map<String, List<String>>): String = buildJsonObject {
            for ((emoji, users) in r) put(emoji, buildJsonArray { users.forEach { add(JsonPrimitive(it)) } })
        }.toString()
    }
}
