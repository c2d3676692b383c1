package ru.garsario.garsario.feature.statuses.ui

import ru.garsario.garsario.feature.chats.data.ChatSummary

// Тап по чату передаёт выбранный чат в onPick.
private class ShareChatPick(
    private val onPick: (ChatSummary) -> Unit,
    private val chat: ChatSummary,
) : () -> Unit {
    /**
     * The chat is captured when this is built, so each row passes its own.
     */
    override fun invoke() = onPick(chat)
}
