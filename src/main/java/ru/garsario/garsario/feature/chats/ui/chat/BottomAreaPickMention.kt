package ru.garsario.garsario.feature.chats.ui.chat

import ru.garsario.garsario.feature.chats.data.ChatMember

/**
 * Callback object taking the picked member; forwards it to pickMention.
 */
internal class BottomAreaPickMention(
    private val viewModel: ChatViewModel,
) : (ChatMember) -> Unit {
    override fun invoke(member: ChatMember) {
        viewModel.pickMention(member)
    }
}
