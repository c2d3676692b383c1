package ru.garsario.garsario.feature.chats.ui.chat

import ru.garsario.garsario.feature.chats.data.ChatSummary

/// Пункт хаба: вид, заголовок, число непрочитанных и связанный чат.
data class HubItem(
    val kind: HubKind,
    val title: String,
    val unread: Int,
    val chat: ChatSummary? = null,
)
