/*
 * Exposes GroupLeaveRepository.leave as a suspend function value that takes a chat id and an
 * epoch.
 */
package ru.garsario.garsario.feature.chats.ui.info

import ru.garsario.garsario.feature.chats.data.GroupLeaveRepository

/** Ссылка на GroupLeaveRepository.leave. */
internal class LeaveGroup(
    private val repo: GroupLeaveRepository,
) : suspend (String, Long) -> Unit {
    override suspend operator fun invoke(
        chatId: String,
        epoch: Long,
    ) {
        repo.leave(chatId, epoch)
    }
}
