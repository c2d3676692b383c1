package ru.garsario.garsario.feature.chats.ui.list

import ru.garsario.garsario.feature.chats.data.ChatSummary

/**
 * Private to this file, so only code here can construct it.
 */
private data class Base(
    val list: List<ChatSummary>,
    val loaded: Boolean,
    val missed: Int,
    val account: Account,
    val favorites: Set<String>,
)
