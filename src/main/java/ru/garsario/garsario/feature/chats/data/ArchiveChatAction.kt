/*
 * Restores a chat's archived flag from a saved row snapshot, then re-pins the chat if that
 * snapshot was pinned.
 */
package ru.garsario.garsario.feature.chats.data

import ru.garsario.garsario.feature.chats.data.db.ChatRow

internal class ArchiveChatAction(
        private val owner: ChatListRepository,
        private val chatId: String,
        private val before: ChatRow,
) {
    suspend operator fun invoke() {
        owner.dao.setArchived(chatId, before.archived)
        if (before.pinned) owner.dao.setPinned(chatId, true)
    }
}
