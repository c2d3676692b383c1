package ru.garsario.garsario.feature.chats.data

import ru.garsario.garsario.feature.chats.data.db.MessageRow

/**
 * Stores [msg] with immediate media retained from the stored row. Only applies when both
 * the incoming message and the stored row belong to [chatId]; missing rows are skipped.
 */
internal suspend fun upsertRetainedMessage(
    repository: MessagesRepository,
    msg: ChatMessage,
    chatId: String,
) {
    val existing = repository.dao.get(msg.id)?.toModel()
    // Checking msg.chatId alone would let it replace a stored row that belongs to another chat.
    if (msg.chatId != chatId || existing?.chatId != chatId) return
    repository.dao.upsert(MessageRow.from(retainImmediateMedia(msg, existing)))
}
