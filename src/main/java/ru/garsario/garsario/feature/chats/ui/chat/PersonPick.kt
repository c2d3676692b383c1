package ru.garsario.garsario.feature.chats.ui.chat

/**
 * Pick result for the Add-person dialog. Unlike [ChatMember] this is a
 * catalog person (not yet necessarily in this chat).
 */
data class PersonPick(
    val id: String,
    val name: String,
    val login: String,
    val avatarUrl: String?,
    val firstName: String?,
    val lastName: String?,
)
