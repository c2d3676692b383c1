package ru.garsario.garsario.feature.chats.data

import dagger.Lazy
import javax.inject.Inject
import javax.inject.Singleton
import ru.garsario.garsario.core.storage.db.AppDatabase
import ru.garsario.garsario.core.storage.db.withTransaction
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.auth.data.SessionHooks
import ru.garsario.garsario.feature.chats.data.db.MessageRow
import ru.garsario.garsario.feature.chats.data.db.MessagesDao

@Singleton
class ChatOutbox @Inject constructor(
    private val db: AppDatabase,
    internal val dao: MessagesDao,
    private val auth: Lazy<AuthRepository>,
) : SessionHooks {

    private suspend fun markFailed(row: MessageRow, note: String?, session: SendingSession) {
        val markedFailed = db.withTransaction {
            guard(session)
            val latest = dao.get(row.id) ?: return@withTransaction false
            // Re-read inside the transaction and skip if the row is no longer pending or now has
            // another chat or sender, so a stale copy never overwrites a newer status.
            if (!latest.pending || latest.chatId != row.chatId || latest.senderId != row.senderId) {
                return@withTransaction false
            }
            // Only the currently signed-in sender may mark its own row as failed.
            if (auth.get().state.value.user?.id != row.senderId) {
                return@withTransaction false
            }
            dao.setStatus(row.id, SendStatus.Failed.key)
            guard(session)
            true
        }
        // The note is recorded only after the status change commits, and never for a skipped row
        // or a null note.
        if (markedFailed && note != null) {
            mutateSession(session) {
                OutboxFailures.ledger.refuse(row.senderId, row.id, note)
            }
        }
    }
}
