/*
 * Runs a chat request block with a RequestSessionEpoch; CapturedSessionAction passes it as the
 * block given to withCapturedSession.
 */
package ru.garsario.garsario.feature.chats.data

import java.util.concurrent.CancellationException

import ru.garsario.garsario.core.api.RequestSessionEpoch
import ru.garsario.garsario.core.storage.db.CapturedCommit
import ru.garsario.garsario.core.storage.db.checkCapturedSession

// Эпоха берётся из захваченного коммита, иначе — текущая эпоха сессии;
// при ошибке блока захваченная сессия проверяется перед пробросом.
internal class CapturedSessionBlock<T>(
    private val repository: ChatListRepository,
    private val block: suspend (RequestSessionEpoch) -> T,
) {
    suspend operator fun invoke(): T {
        val commit = CapturedCommit.current.get()
        // Uses the token store's current epoch when no captured commit is set.
        val requestEpoch = commit?.epoch ?: repository.tokens.sessionEpoch
        try {
            return block(RequestSessionEpoch(requestEpoch))
        } catch (ce: CancellationException) {
            // Cancellation is rethrown as is, without checking the captured session.
            throw ce
        } catch (e: Exception) {
            // Only ordinary exceptions reach this check, and the original exception is still
            // rethrown after it.
            repository.db.checkCapturedSession()
            throw e
        }
    }
}
