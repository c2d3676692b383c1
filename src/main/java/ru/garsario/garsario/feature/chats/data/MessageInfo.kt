package ru.garsario.garsario.feature.chats.data

import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/**
 * Who a message reached and when. [exact] is false for info synthesized by [fallback].
 */
data class MessageInfo(
    val direct: Boolean,
    val members: List<Member>,
    val exact: Boolean = true,
) {
    /** One recipient's state for the message. */
    data class Member(
        val userId: String,
        val name: String,
        val avatarUrl: String?,
        val deliveredAt: Instant?,
        val readAt: Instant?,
    )

    /** Peers who have read the message, earliest readAt first. */
    val read: List<Member>
        get() = members.filter { it.readAt != null }.sortedBy { it.readAt }

    /** Peers who received it but haven't read yet, earliest deliveredAt first. */
    val deliveredOnly: List<Member>
        get() = members
            .filter { it.readAt == null && it.deliveredAt != null }
            .sortedBy { it.deliveredAt }

    /** Peers with no recorded delivery yet. */
    val pending: List<Member>
        get() = members.filter { it.readAt == null && it.deliveredAt == null }

    companion object {
        /** Parses `{direct, members:[{userId,name,avatarUrl,deliveredAt,readAt}]}`. */
        fun fromJson(j: JsonObject): MessageInfo {
            // A missing or non-array members field yields no members instead of an error.
            val members = (j["members"] as? JsonArray).orEmpty().mapNotNull { el ->
                val o = el as? JsonObject ?: return@mapNotNull null
                // Entries that aren't objects or lack a userId are dropped rather than failing the
                // whole parse.
                val userId = str(o, "userId") ?: return@mapNotNull null
                // Parsed before building the member so deliveredAt can reuse it.
                val readAt = parseServerTime(o["readAt"])
                Member(
                    userId = userId,
                    name = str(o, "name")?.trim().orEmpty(),
                    avatarUrl = str(o, "avatarUrl")?.takeIf(String::isNotBlank),
                    // read implies delivered, so a missing deliveredAt falls back to readAt.
                    deliveredAt = parseServerTime(o["deliveredAt"]) ?: readAt,
                    readAt = readAt,
                )
            }
            // A missing or non-boolean direct is treated as a group.
            return MessageInfo(direct = (j["direct"] as? JsonPrimitive)?.booleanOrNull == true, members = members)
        }

        /**
         * Best-effort info synthesized from the read marker [state], only for direct chats; groups
         * get no members. A marker counts for the message when it isn't older than [createdAt], and
         * delivered falls back to read.
         */
        fun fallback(
            createdAt: Instant,
            state: ChatReadState?,
            direct: Boolean,
            peerName: String,
            peerAvatar: String?,
        ): MessageInfo {
            // With no members, read, deliveredOnly and pending are all empty.
            if (!direct) return MessageInfo(direct = false, members = emptyList(), exact = false)
            // The marker applies only when it is at or after createdAt: for a message created at
            // 10:00, a readAt of 10:05 marks it read, while 09:59 belongs to an earlier message
            // and yields null.
            val submitted = state?.readAt?.takeIf { !createdAt.isAfter(it) }
            // Falling back to submitted keeps read implying delivered, so this member never lands
            // in pending while read.
            val delivered = state?.deliveredAt?.takeIf { !createdAt.isAfter(it) } ?: submitted
            return MessageInfo(
                direct = true,
                exact = false,
                members = listOf(Member("peer", peerName, peerAvatar, deliveredAt = delivered, readAt = submitted)),
            )
        }
    }
}
