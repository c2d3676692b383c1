package ru.garsario.garsario.feature.chats.ui.list

import ru.garsario.garsario.feature.chats.data.ChatSummary

/** Состояние экрана «Архивированные». */
data class ArchivedChatsUiState(
    val chats: List<ChatSummary> = emptyList(),
    val favorites: Set<String> = emptySet(),
    val myId: String? = null,
)
