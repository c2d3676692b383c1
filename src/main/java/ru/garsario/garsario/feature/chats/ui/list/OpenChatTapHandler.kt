/*
 * Tap callback bound to one chat that asks the list actions to open it.
 */
package ru.garsario.garsario.feature.chats.ui.list

import ru.garsario.garsario.feature.chats.data.ChatSummary

internal class OpenChatTapHandler(
    private val actions: ChatsListActions,
    private val chat: ChatSummary,
) : () -> Unit {
    override fun invoke() = actions.onOpenChat(chat)
}
