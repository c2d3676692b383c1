/*
 * Carries the start or stop of a user's typing.
 */
package ru.garsario.garsario.feature.chats.ui.chat

data class TypingSignal(
    val typing: Boolean,
    val name: String,
    val userId: String = "",
)
