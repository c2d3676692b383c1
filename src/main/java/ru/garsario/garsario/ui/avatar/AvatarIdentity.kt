/*
 * Maps a chat, from either its summary or its opened info, to an avatar user id and to the reason
 * an id is withheld. Ids come only from direct chats that are neither system nor read-only. They
 * are then filtered by avatarUserId, so blank and system-account ids drop out too. Both reason
 * functions check system status first, then type. For a summary, null comes back only when a
 * usable peer id exists, while a direct ChatInfo always yields UnknownIdentity.
 */
package ru.garsario.garsario.ui.avatar

import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.feature.chats.ui.chat.ChatInfo

fun avatarChatUserId(chat: ChatSummary): String? = avatarUserId(
    userId = chat.peerId.takeIf {
        chat.isDirect && !chat.isSystem && !chat.isSystemAccount
    },
    reason = null,
)

fun avatarChatReason(chat: ChatSummary): AvatarNonUserReason? = when {
    chat.isSystem || chat.isSystemAccount -> AvatarNonUserReason.System
    chat.type == "channel" -> AvatarNonUserReason.Channel
    chat.type == "family" -> AvatarNonUserReason.Family
    !chat.isDirect -> AvatarNonUserReason.Group
    // A direct chat whose peer id is blank or a system account still counts as UnknownIdentity.
    avatarUserId(chat.peerId, null) == null -> AvatarNonUserReason.UnknownIdentity
    else -> null
}

fun avatarChatUserId(info: ChatInfo, ownUserId: String? = null): String? = avatarUserId(
    userId = if (info.type == "direct" && info.systemKey == null && !info.readOnly) {
        // A self chat uses ownUserId, which gives null when the caller omits it.
        if (info.isSelf) ownUserId else info.peerId
    } else {
        null
    },
    reason = null,
)

fun avatarChatReason(info: ChatInfo): AvatarNonUserReason? = when {
    // Checked first, so read-only or system chats count as System even when their type is channel
    // or family.
    info.readOnly || info.systemKey != null -> AvatarNonUserReason.System
    info.type == "channel" -> AvatarNonUserReason.Channel
    info.type == "family" -> AvatarNonUserReason.Family
    info.type != "direct" -> AvatarNonUserReason.Group
    else -> AvatarNonUserReason.UnknownIdentity
}
