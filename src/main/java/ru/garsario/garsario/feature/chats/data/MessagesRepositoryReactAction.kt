package ru.garsario.garsario.feature.chats.data

import ru.garsario.garsario.core.storage.db.checkCapturedSession

/** Stores the reactions if the captured session is still valid and the message belongs to the chat. */
internal class MessagesRepositoryReactAction(
    private val repository: MessagesRepository,
    private val messageId: String,
    private val chatId: String,
    private val reactions: Map<String, List<String>>,
) {
    suspend operator fun invoke() {
        repository.db.checkCapturedSession()
        val row = repository.dao.get(messageId)
        // A missing row or a row from another chat is skipped silently, so reactions never land on
        // a foreign message.
        if (row?.chatId == chatId) {
            repository.setReactions(messageId, reactions)
        }
    }
}
