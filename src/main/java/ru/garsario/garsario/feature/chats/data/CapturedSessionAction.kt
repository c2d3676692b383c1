package ru.garsario.garsario.feature.chats.data

import ru.garsario.garsario.core.api.RequestSessionEpoch
import ru.garsario.garsario.core.storage.db.publishCapturedSession
import ru.garsario.garsario.core.storage.db.withCapturedSession

// Блок получает захваченную эпоху сессии.
internal class CapturedSessionAction<T>(
    private val invalidate: Boolean,
    private val repository: ChatListRepository,
    private val block: suspend (RequestSessionEpoch) -> T,
) {
    suspend operator fun invoke(): T {
        if (invalidate) {
            // Invalidation is published before the stamp is taken, so this action's own
            // invalidation does not fail its check.
            repository.db.publishCapturedSession { repository.targetVisibility.invalidate() }
        }
        // Сессия годна, пока есть токен и видимость не сменилась с момента захвата; действие, которое
        // само меняет видимость, не сверяет её: эхо сервера о нём (user:block-updated) приходит во время запроса.
        val visibility = repository.targetVisibility.stamp()
        // The check runs against the stamp taken here, not one taken when the block starts.
        return repository.db.withCapturedSession(
            { repository.tokens.accessToken() != null && (invalidate || repository.targetVisibility.stamp() == visibility) },
            CapturedSessionBlock(repository, block)::invoke,
        )
    }
}
