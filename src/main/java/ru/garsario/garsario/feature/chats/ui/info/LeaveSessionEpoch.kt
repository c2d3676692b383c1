/*
 * Exposes GroupLeaveRepository.sessionEpoch as a plain function value that returns the current
 * epoch.
 */
package ru.garsario.garsario.feature.chats.ui.info

import ru.garsario.garsario.feature.chats.data.GroupLeaveRepository

/**
 * Ссылка на GroupLeaveRepository.sessionEpoch.
 */
internal class LeaveSessionEpoch(
    private val repo: GroupLeaveRepository,
) : () -> Long {
    override fun invoke(): Long = repo.sessionEpoch()
}
