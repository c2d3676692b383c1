/*
 * Runs a supplied write for one chat inside a database transaction. It throws
 * `CancellationException` once `isCurrent` reports false, checking before the transaction, at its
 * start and after the write. Before writing, it reads the chat's newest server timestamp and
 * stores it as the boundary through `publishCapturedSession`.
 */
package ru.garsario.garsario.feature.chats.data

import java.util.concurrent.CancellationException

import ru.garsario.garsario.core.storage.db.publishCapturedSession
import ru.garsario.garsario.core.storage.db.withTransaction

internal class OpenArrivalStore(
    private val sync: LatestMessagesSync,
    private val accountId: String,
    private val chatId: String,
    private val isCurrent: () -> Boolean,
    private val write: suspend () -> Unit,
) {
    suspend operator fun invoke() {
        // Checking first avoids opening a transaction for a stale session.
        guard()
        sync.db.withTransaction {
            guard()
            val cursor = sync.dao.newestServerAt(chatId)
            // Keep the boundary at the newest server timestamp seen before this write.
            sync.db.publishCapturedSession { sync.boundary.preserve(accountId, chatId, cursor) }
            write()
            guard()
        }
    }

    private fun guard() {
        if (!isCurrent()) throw CancellationException("Chat session changed")
    }
}
