/*
 * Forwards the given swipe kind and the bound chat to onSwipe, with no extra checks.
 */
package ru.garsario.garsario.feature.chats.ui.list

import ru.garsario.garsario.feature.chats.data.ChatSummary

internal class SwipeEndHandler(
    private val actions: ChatsListActions,
    private val chat: ChatSummary,
) : (SwipeKind) -> Unit {
    override fun invoke(kind: SwipeKind) = actions.onSwipe(kind, chat)
}
