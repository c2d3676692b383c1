package ru.garsario.garsario.feature.chats.data

import ru.garsario.garsario.core.storage.db.publishCapturedSession

/**
 * Commits a captured read boundary to Room if it may still be committed, then bumps the
 * chat's read revision and stores the boundary.
 */
internal suspend fun commitRead(
    captured: Pair<ReadBoundary, Long>,
    repository: ChatListRepository,
    chatId: String,
    isCurrent: () -> Boolean,
) {
    // A stale caller or an outdated captured boundary or intent ends the commit before anything is
    // written.
    if (!canCommitRead(captured.first, repository.boundary(chatId), captured.second, repository.manualIntents[chatId] ?: 0L, isCurrent())) return
    repository.dao.setUnread(chatId, 0)
    repository.dao.setMarkedUnread(chatId, false)
    // A chat without a prior revision gets revision 1.
    repository.db.publishCapturedSession { repository.readRevisions[chatId] = (repository.readRevisions[chatId] ?: 0L) + 1; repository.readBoundaries[chatId] = captured.first }
}
