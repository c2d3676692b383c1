package ru.garsario.garsario.feature.chats.ui.info

import ru.garsario.garsario.feature.chats.data.GroupLeaveRepository093

/**
 * Ссылка на GroupLeaveRepository093.sessionEpoch.
 */
internal class LeaveSessionEpoch(
    private val repo: GroupLeaveRepository093,
) : () -> Long {
    /**
     * Read on every call, so each invocation sees the current epoch.
     */
    override fun invoke(): Long = repo.sessionEpoch()
}
