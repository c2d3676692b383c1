package ru.garsario.garsario.feature.chats.data

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.garsario.garsario.core.api.RequestSessionEpoch
import ru.garsario.garsario.core.storage.db.publishCapturedSession
import ru.garsario.garsario.core.storage.db.withTransaction

/**
 * Marks a chat unread (or clears the mark) on the server, then in Room. The manual intent is
 * bumped first, so a read captured before this change can no longer commit, and the chat stays in
 * [ChatListRepository.pendingManual] until the server answers, so a refresh keeps the local flag.
 */
internal suspend fun setMarkedUnreadSession(
    repository: ChatListRepository,
    chatId: String,
    unread: Boolean,
    session: RequestSessionEpoch,
) {
    val token = System.nanoTime()
    repository.db.publishCapturedSession {
        repository.manualIntents[chatId] = (repository.manualIntents[chatId] ?: 0L) + 1
        repository.pendingManual[chatId] = token
    }
    try {
        repository.api.markUnread(chatId, buildJsonObject { put("unread", unread) }, session)
        repository.db.withTransaction { repository.dao.setMarkedUnread(chatId, unread) }
    } finally {
        repository.pendingManual.remove(chatId, token)
    }
    repository.db.publishCapturedSession { repository.requestRefresh() }
}

/** Blocks or unblocks [peerId] on the server, then flags the peer's chats in Room. */
internal suspend fun setBlockedSession(
    blocked: Boolean,
    repository: ChatListRepository,
    peerId: String,
    session: RequestSessionEpoch,
) {
    if (blocked) repository.api.block(peerId, session) else repository.api.unblock(peerId, session)
    repository.db.withTransaction { SetPeerBlocked(repository, peerId, blocked)() }
    repository.db.publishCapturedSession { repository.requestRefresh() }
}
