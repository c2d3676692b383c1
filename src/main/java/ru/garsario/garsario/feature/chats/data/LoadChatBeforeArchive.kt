/*
 * Sets a chat's archived flag and returns the row read just before the write, so a caller can
 * restore it later.
 */
package ru.garsario.garsario.feature.chats.data

import ru.garsario.garsario.feature.chats.data.db.ChatRow

internal class LoadChatBeforeArchive(
        private val owner: ChatListRepository,
        private val chatId: String,
        private val archived: Boolean,
) {
    suspend operator fun invoke(): ChatRow? {
        val before = owner.dao.get(chatId)
        owner.dao.setArchived(chatId, archived)
        return before
    }
}
