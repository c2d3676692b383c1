/*
 * Models one chat message and builds it from server JSON. fromJson reads the message object and
 * takes sender and reply details from nested objects. It builds attachments through
 * Attachment.fromJson and reactions through parseReactions, and marks each parsed message as Sent.
 * Ids that start with LOCAL_ID_PREFIX mark client-side copies, which isLocal, isPending and
 * server_id check.
 */
package ru.garsario.garsario.feature.chats.data

import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

data class ChatMessage(
    val id: String,
    val chatId: String,
    val senderId: String,
    val text: String? = null,
    val createdAt: Instant,
    val senderName: String = "",
    val senderAvatar: String? = null,
    val attachments: List<Attachment> = emptyList(),
    val replyToId: String? = null,
    val replyToText: String? = null,
    val replyToSender: String? = null,
    val replyToDeleted: Boolean = false,
    val editedAt: Instant? = null,
    val reactions: Map<String, List<String>> = emptyMap(),
    val forwardedFrom: String? = null,
    val status: SendStatus = SendStatus.Sent,
    /** Тип сообщения с сервера, по умолчанию "text". */
    val type: String = "text",
    /** Системные данные звонка. */
    val call: JsonObject? = null,
) {
    val isLocal: Boolean get() = id.startsWith(LOCAL_ID_PREFIX)
    /**
     * Only a local message whose status is not Sent counts as pending; a message from fromJson is
     * never pending unless its server id happens to carry the local prefix.
     */
    val isPending: Boolean get() = isLocal && status != SendStatus.Sent
    /** The server's id of the message; null while it is only local. */
    val server_id: String? get() = id.takeUnless { isLocal }

    companion object {
        const val LOCAL_ID_PREFIX = "local_"

        /**
         * A non-object gives an empty map. A key whose value is not an array is dropped, and so
         * are non-primitive items inside the array; {"a":["u1",{}],"b":5} gives {"a":["u1"]}.
         */
        fun parseReactions(r: JsonElement?): Map<String, List<String>> {
            val obj = r as? JsonObject ?: return emptyMap()
            return obj.mapNotNull { (emoji, arr) ->
                val list = (arr as? kotlinx.serialization.json.JsonArray)
                    ?.mapNotNull { (it as? JsonPrimitive)?.content }
                    ?: return@mapNotNull null
                emoji to list
            }.toMap()
        }

        /** Парсит серверное сообщение из JSON. */
        fun fromJson(j: JsonObject): ChatMessage {
            val sender = j["sender"] as? JsonObject
            val replyTo = j["replyTo"] as? JsonObject
            // A missing or non-array value gives an empty list, and elements that are not objects
            // are skipped.
            val attachments = (j["attachments"])?.let { a ->
                (a as? kotlinx.serialization.json.JsonArray)?.mapNotNull {
                    (it as? JsonObject)?.let(Attachment::fromJson)
                }
            } ?: emptyList()
            return ChatMessage(
                id = j.str("id") ?: error("сообщение без id"),
                chatId = j.str("chatId").orEmpty(),
                senderId = j.str("senderId").orEmpty(),
                text = j.str("text"),
                createdAt = parseServerTime(j["createdAt"]) ?: Instant.now(),
                senderName = sender?.str("firstName")?.trim().orEmpty(),
                senderAvatar = sender?.str("avatarUrl"),
                attachments = attachments,
                replyToId = replyTo?.str("id"),
                replyToText = replyTo?.str("text"),
                replyToSender = (replyTo?.get("sender") as? JsonObject)?.str("firstName"),
                replyToDeleted = replyTo?.get("deletedAt")?.let { it !is JsonNull } ?: false,
                editedAt = parseServerTime(j["editedAt"]),
                reactions = parseReactions(j["reactions"]),
                forwardedFrom = j.str("forwardedFrom"),
                status = SendStatus.Sent,
                type = j.str("type") ?: "text",
                call = ((j["attachments"] as? JsonObject)?.get("call") as? JsonObject)
                    ?: j["call"] as? kotlinx.serialization.json.JsonObject,
            )
        }
    }
}
