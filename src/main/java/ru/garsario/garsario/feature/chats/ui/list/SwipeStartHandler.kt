/*
 * Same forwarding as SwipeEndHandler: any swipe kind passed in goes to onSwipe with the bound
 * chat.
 */
package ru.garsario.garsario.feature.chats.ui.list

import ru.garsario.garsario.feature.chats.data.ChatSummary

internal class SwipeStartHandler(
    private val actions: ChatsListActions,
    private val chat: ChatSummary,
) : (SwipeKind) -> Unit {
    override fun invoke(kind: SwipeKind) = actions.onSwipe(kind, chat)
}
