package ru.garsario.garsario.feature.chats.data

import ru.garsario.garsario.core.storage.db.publishCapturedSession

/**
 * Commits a captured read boundary to Room if it may still be committed, then bumps the
 * chat's read revision and stores the boundary.
 */
internal suspend fun commitRead(
    captured: Pair<ReadBoundary121, Long>,
    repository: ChatListRepository,
    chatId: String,
    isCurrent: () -> Boolean,
) {
    // A stale caller or an outdated captured boundary or intent ends the commit before anything is
    // written.
    if (!canCommitRead121(captured.first, repository.boundary121(chatId), captured.second, repository.manualIntents121[chatId] ?: 0L, isCurrent())) return
    repository.dao.setUnread(chatId, 0)
    repository.dao.setMarkedUnread(chatId, false)
    // A chat without a prior revision gets revision 1.
    repository.db.publishCapturedSession { repository.readRevisions121[chatId] = (repository.readRevisions121[chatId] ?: 0L) + 1; repository.readBoundaries121[chatId] = captured.first }
}
