package ru.garsario.garsario.feature.chats.ui.list

import ru.garsario.garsario.feature.chats.data.ChatSummary

/** The list's inputs from the repositories, before the view criteria apply. */
internal data class Base(
    val list: List<ChatSummary>,
    val loaded: Boolean,
    val missed: Int,
    val account: Account,
    val favorites: Set<String>,
)
