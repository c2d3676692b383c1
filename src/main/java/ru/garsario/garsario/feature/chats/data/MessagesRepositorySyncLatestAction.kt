package ru.garsario.garsario.feature.chats.data

import ru.garsario.garsario.core.storage.db.publishCapturedSession

/** Hands the cached messages to the auto-downloader, then syncs the latest messages of one chat. */
internal class MessagesRepositorySyncLatestAction(
    private val repository: MessagesRepository,
    private val userId: String,
    private val cached: List<ChatMessage>,
    private val chatId: String,
    private val current: () -> Boolean,
) {
    suspend operator fun invoke(): Boolean {
        repository.db.publishCapturedSession {
            // Skipped when no auto-downloader is present; runs before the sync, so it sees the
            // cached list, not the synced one.
            repository.autoMedia?.get()?.recent(cached, true)
        }
        return repository.diagnostics.measure("sync", userId) {
            repository.latestSync.sync(chatId, userId, current)
        }
    }
}
