package ru.garsario.garsario.feature.chats.data

import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import ru.garsario.garsario.core.model.SystemAccount
import ru.garsario.garsario.core.util.HumanDate

/**
 * Chat-list row: the chat itself plus the tail of its last message. The fields up to [peerBlocked]
 * follow [ru.garsario.garsario.feature.chats.data.db.ChatRow] in order; the rest live only in the
 * transport summary.
 */
data class ChatSummary(
    val id: String,
    val type: String,
    val title: String? = null,
    val avatarUrl: String? = null,
    val peerId: String? = null,
    val systemKey: String? = null,
    val isPrivate: Boolean = false,
    val familyId: String? = null,
    val lastText: String? = null,
    val lastAt: Instant? = null,
    val unread: Int = 0,
    val pinned: Boolean = false,
    val muted: Boolean = false,
    val lastSenderId: String? = null,
    val lastSenderName: String? = null,
    val lastKind: String? = null,
    val lastDurationMs: Long? = null,
    val lastListened: Boolean = false,
    val lastCallMissed: Boolean = false,
    val lastCallVideo: Boolean = false,
    val lastStatus: String? = null,
    val peerHasStatus: Boolean = false,
    val membersCount: Int = 0,
    val archived: Boolean = false,
    val markedUnread: Boolean = false,
    val clearedAt: Instant? = null,
    val peerBlocked: Boolean = false,
    val lastMessageId: String? = null,
    val lastMessageSeq: Long? = null,
    val channelSubscribers: Int = 0,
    val channelOwner: Boolean = false,
    val isSelf: Boolean = false,
) {
    val isDirect: Boolean get() = type == "direct"

    /** Canonical chats that carry a system key (family-hub sections, admins). */
    val isSystem: Boolean get() = systemKey != null

    /** A chat with the system account. */
    val isSystemAccount: Boolean get() = SystemAccount.isSystem(peerId)

    /** Chats with the system account are read-only. */
    val readOnly: Boolean get() = isSystemAccount

    val hasUnread: Boolean get() = unread > 0 || markedUnread

    companion object {
        /** Parses one chat of `GET chats`; the tail comes from its "lastMessage". Throws without an id. */
        fun fromJson(j: JsonObject): ChatSummary {
            val last = j["lastMessage"] as? JsonObject
            val first = (last?.get("attachments") as? JsonArray)?.firstOrNull() as? JsonObject
            val call = (last?.get("attachments") as? JsonObject)?.get("call") as? JsonObject
                ?: last?.get("call") as? JsonObject
            val kind = when {
                last == null -> null
                text(last, "type") == "call" -> "call"
                else -> first?.let { text(it, "kind") } ?: "text"
            }
            return ChatSummary(
                id = checkNotNull(text(j, "id")) { "чат без id" },
                type = text(j, "type") ?: "group",
                title = text(j, "title"),
                avatarUrl = text(j, "avatarUrl"),
                peerId = text(j, "peerId"),
                systemKey = text(j, "systemKey"),
                isPrivate = flag(j, "isPrivate"),
                familyId = text(j, "familyId"),
                // A message without text (a photo, file, voice note, call) is previewed by its kind.
                lastText = last?.let { text(it, "text") ?: messagePreview(it) },
                lastAt = HumanDate.parseServerDate(last?.get("createdAt")),
                unread = number(j, "unread")?.toInt() ?: 0,
                pinned = flag(j, "pinned"),
                muted = flag(j, "muted"),
                lastSenderId = last?.let { text(it, "senderId") },
                lastSenderName = (last?.get("sender") as? JsonObject)?.let { text(it, "firstName") },
                lastKind = kind,
                lastDurationMs = first?.let { number(it, "durationMs") }
                    ?: (call?.get("durationSec") as? JsonPrimitive)?.doubleOrNull?.let { (it * 1000).toLong() },
                lastListened = (first?.get("listenedBy") as? JsonArray)?.isNotEmpty() == true,
                lastCallMissed = call?.let { text(it, "status") } == "missed",
                lastCallVideo = call?.let { flag(it, "video") } == true,
                lastStatus = last?.let { text(it, "status") },
                peerHasStatus = flag(j, "peerHasStatus"),
                membersCount = number(j, "membersCount")?.toInt() ?: 0,
                archived = flag(j, "archived"),
                markedUnread = flag(j, "markedUnread"),
                clearedAt = HumanDate.parseServerDate(j["clearedAt"]),
                peerBlocked = flag(j, "peerBlocked"),
                lastMessageId = last?.let { text(it, "id") },
                lastMessageSeq = last?.let { number(it, "seq") },
                isSelf = flag(j, "isSelf"),
            )
        }

        private fun text(j: JsonObject, key: String): String? =
            (j[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

        private fun flag(j: JsonObject, key: String): Boolean =
            (j[key] as? JsonPrimitive)?.takeUnless { it.isString }?.booleanOrNull == true

        private fun number(j: JsonObject, key: String): Long? =
            (j[key] as? JsonPrimitive)?.takeUnless { it.isString }?.longOrNull
    }
}
