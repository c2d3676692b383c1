package ru.garsario.garsario.core.push

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The acting party a notification came from — its [id], display [name], sender
 * [avatar] and the chat's [groupAvatar]. A null field means no usable value was given.
 */
internal data class NotificationActor(
    val id: String?,
    val name: String?,
    val avatar: String?,
    val groupAvatar: String?,
) {
    companion object {
        /**
         * Derive the acting party for a message notification. The sender's
         * id / name / avatar span every key spelling the payload may use
         * (the avatar falling back to [directAvatar]); the group avatar comes from
         * the chat avatar key. Returns null fields when absent.
         */
        fun message(payload: JsonObject, directAvatar: String? = null): NotificationActor {
            val sender = payload["sender"] as? JsonObject
            val senderId = payload.messageStr("senderId")
                ?: payload.messageStr("actorId")
                ?: sender?.messageStr("id")
            val senderName = payload.messageStr("senderName") ?: payload.messageStr("actorName")
            // directAvatar is used only when every payload avatar key is absent or blank.
            val avatar = payload.messageStr("senderAvatarUrl")
                ?: payload.messageStr("avatarUrl")
                ?: sender?.messageStr("avatarUrl")
                ?: directAvatar
            return NotificationActor(
                id = senderId,
                name = senderName,
                avatar = NotificationAvatars.safeUrl(avatar),
                groupAvatar = NotificationAvatars.safeUrl(payload.messageStr("chatAvatarUrl")),
            )
        }

        /**
         * Only JSON string primitives count. Values are trimmed and blank becomes null, so a
         * whitespace-only key falls through to the next key.
         */
        private fun JsonObject.messageStr(key: String): String? =
            (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content?.trim()?.takeIf { it.isNotEmpty() }
    }
}
