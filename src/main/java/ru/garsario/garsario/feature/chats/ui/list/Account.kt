package ru.garsario.garsario.feature.chats.ui.list

/** Account id and admin flag. */
internal data class Account(
    val id: String?,
    val isAdmin: Boolean,
)
