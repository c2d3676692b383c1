/*
 * Wraps the back-press logic for the chat info screen as a reusable function object.
 */
package ru.garsario.garsario.feature.chats.ui.info

import ru.garsario.garsario.feature.profile.ui.ContactExpansion

/**
 * Обработчик «Назад» для [ChatInfoContent]: делегирует в [chatInfoContentBack].
 */
internal class ChatInfoContentBackAction(
    private val contact: Boolean,
    private val expansion: ContactExpansion,
    private val actions: ChatInfoActions,
) : () -> Unit {
    /**
     * Forwards the contact flag, expansion and actions captured at construction to
     * chatInfoContentBack unchanged on every call.
     */
    override fun invoke() = chatInfoContentBack(contact, expansion, actions)
}
