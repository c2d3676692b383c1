package ru.garsario.garsario.ui.avatar

import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.feature.chats.ui.chat.ChatInfo

fun avatarChatUserId115(chat: ChatSummary): String? = avatarUserId115(
    userId = chat.peerId.takeIf {
        chat.isDirect && !chat.isSystem && !chat.isSystemAccount
    },
    reason = null,
)

fun avatarChatReason115(chat: ChatSummary): AvatarNonUserReason115? = when {
    chat.isSystem || chat.isSystemAccount -> AvatarNonUserReason115.System
    chat.type == "channel" -> AvatarNonUserReason115.Channel
    chat.type == "family" -> AvatarNonUserReason115.Family
    !chat.isDirect -> AvatarNonUserReason115.Group
    // A direct chat whose peer id is blank or a system account still counts as UnknownIdentity.
    avatarUserId115(chat.peerId, null) == null -> AvatarNonUserReason115.UnknownIdentity
    else -> null
}

fun avatarChatUserId115(info: ChatInfo, ownUserId: String? = null): String? = avatarUserId115(
    userId = if (info.type == "direct" && info.systemKey == null && !info.readOnly) {
        // A self chat uses ownUserId, which gives null when the caller omits it.
        if (info.isSelf) ownUserId else info.peerId
    } else {
        null
    },
    reason = null,
)

fun avatarChatReason115(info: ChatInfo): AvatarNonUserReason115? = when {
    // Checked first, so read-only or system chats count as System even when their type is channel
    // or family.
    info.readOnly || info.systemKey != null -> AvatarNonUserReason115.System
    info.type == "channel" -> AvatarNonUserReason115.Channel
    info.type == "family" -> AvatarNonUserReason115.Family
    info.type != "direct" -> AvatarNonUserReason115.Group
    else -> AvatarNonUserReason115.UnknownIdentity
}
