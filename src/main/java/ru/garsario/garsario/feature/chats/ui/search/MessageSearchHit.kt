package ru.garsario.garsario.feature.chats.ui.search

import java.time.Instant

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

import ru.garsario.garsario.core.util.HumanDate

/**
 * One message found by the message search.
 */
data class MessageSearchHit(
    val id: String,
    val chatId: String,
    /** Chat kind, e.g. `direct` or `group`. */
    val chatType: String,
    val chatTitle: String?,
    /** The chat's avatar image, if any. */
    val chatAvatarUrl: String?,
    /** The 1:1 peer's id, if any. */
    val peerId: String?,
    val systemKey: String?,
    val senderName: String,
    /** The sender's avatar image, if any. */
    val senderAvatarUrl: String?,
    /** Message body, if any. */
    val text: String?,
    val createdAt: Instant,
    /** `true` — message in a direct chat with oneself. */
    val isSelf: Boolean = false,
    /** Sender id, if the server sent a well-formed one. */
    val senderId: String? = null
) {
    /** Title shown for the chat; a chat without a title is just called 'Chat'. */
    val chatTitleOrDefault: String get() = chatTitle ?: "Чат"

    /** Whether a secondary chat line is needed; true when the chat and the sender are different. */
    val showsChatLine: Boolean get() = chatType != "direct" || chatTitleOrDefault != senderName

    companion object {
        /**
         * Returns null when "id" or "chatId" is absent or not a JSON string. A missing "chatType"
         * defaults to "group", and a missing "senderName" becomes "". The "isSelf" check reads the
         * raw "chatType", so a defaulted one never counts as direct. Booleans sent as JSON strings
         * ("true") are ignored. "senderId" is kept only as 1–191 letters, digits, '_' or '-'.
         * [now] is handed to the date parser along with "createdAt".
         */
        fun fromJson(j: JsonObject, now: Instant = Instant.now()): MessageSearchHit? =
            MessageSearchHit(
                id = j.str("id") ?: return null,
                chatId = j.str("chatId") ?: return null,
                chatType = j.str("chatType") ?: "group",
                chatTitle = j.str("chatTitle"),
                chatAvatarUrl = j.str("chatAvatarUrl"),
                peerId = j.str("peerId"),
                systemKey = j.str("systemKey"),
                senderName = j.str("senderName").orEmpty().trim(),
                senderAvatarUrl = j.str("senderAvatarUrl"),
                text = j.str("text"),
                createdAt = HumanDate.parseServerDateOr(j["createdAt"], now),
                // A self chat: flagged as such, direct, with an explicit null peer and calls disabled.
                isSelf = (j["isSelf"] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull == true &&
                    j.str("chatType") == "direct" &&
                    j["peerId"] == JsonNull &&
                    (j["canCall"] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull == false,
                senderId = (j["senderId"] as? JsonPrimitive)
                    ?.takeIf { it.isString }?.content
                    ?.takeIf { it.matches(Regex("[A-Za-z0-9_-]{1,191}")) }
            )
    }
}
