package ru.garsario.garsario.feature.chats.ui.list

import ru.garsario.garsario.app.nav.ChatRoute
import ru.garsario.garsario.feature.chats.data.ChatSummary

fun chatRoute(c: ChatSummary) = ChatRoute(
    chatId = c.id,
    title = chatDisplayTitle(c),
    peerId = c.peerId,
    type = c.type,
    systemKey = c.systemKey,
    avatarUrl = c.avatarUrl,
    familyId = c.familyId,
    isSelf = c.isSelf,
)

fun familyChatRoute(f: FamilyTab) = ChatRoute(
    chatId = f.chat.id,
    title = f.title,
    type = f.chat.type,
    avatarUrl = f.chat.avatarUrl,
    familyId = f.chat.familyId,
    isSelf = f.chat.isSelf,
)

fun subgroupRoute(c: ChatSummary, familyId: String) = ChatRoute(
    chatId = c.id,
    title = subgroupTitle(c),
    type = "group",
    familyId = familyId,
    isSelf = c.isSelf,
)

fun adminChatRoute(c: ChatSummary) = ChatRoute(
    chatId = c.id,
    title = c.title?.takeIf { it.isNotBlank() } ?: "Админы",
    systemKey = ADMINS_CHAT_KEY,
    isSelf = c.isSelf,
)
