package ru.garsario.garsario.feature.chats.ui.chat

import ru.garsario.garsario.feature.chats.data.ChatMember

/**
 * State for the `@`-mention sheet: the chat owner, the member list and
 * the loading / loaded / error flags of fetching it.
 */
data class MentionsState(
    val owner: String? = null,
    val members: List<ChatMember> = emptyList(),
    val loading: Boolean = false,
    val loaded: Boolean = false,
    val error: Boolean = false,
)
