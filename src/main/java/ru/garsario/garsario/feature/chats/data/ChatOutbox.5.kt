package ru.garsario.garsario.feature.chats.data

import androidx.compose.runtime.internal.StabilityInferred
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.garsario.garsario.core.storage.db.AppDatabase
import ru.garsario.garsario.core.storage.db.withTransaction
import ru.garsario.garsario.feature.auth.data.SessionHooks
import ru.garsario.garsario.feature.chats.data.db.MessagesDao

/** Sends the queued outgoing messages of a chat. */
@Singleton
@StabilityInferred(parameters = 0)
class ChatOutbox @Inject constructor(
    private val db: AppDatabase,
    private val dao: MessagesDao,
    private val chatList: ChatListRepository,
) : SessionHooks {

    // Single-flight per chat.
    private val chatLocks = ConcurrentHashMap<String, Mutex>()

    private suspend fun sendChat(chatId: String, session: SendingSession): ChatResult {
        guard(session)
        // chatList.current — in-memory snapshot of the last fetched chat list.
        chatList.current.value
            .firstOrNull { it.id == chatId }
            ?.let { if (it.readOnly) return ChatResult(sentAny = false, networkFailed = false) }

        // The snapshot may be stale, so the stored chat row's readOnly flag is checked too.
        db.chats().get(chatId)?.toModel()?.let { if (it.readOnly) return ChatResult(sentAny = false, networkFailed = false) }

        guard(session)
        // ConcurrentMap.getOrPut never replaces an existing entry, so every caller for a chat
        // locks the same Mutex.
        val mutex = chatLocks.getOrPut(chatId) { Mutex() }
        // The owner is read before waiting on the lock, so rows are matched to the session that
        // started the send.
        val readOnlyAtDispatch = session.owner
        return mutex.withLock {
            // Re-check after acquiring the lock: the session may have changed while waiting.
            guard(session)
            var sentAny = false
            var networkDown = false
            for (row in dao.pending(chatId)) {
                // Rows with an empty senderId are sent for any owner; rows of other senders are
                // left in the queue.
                if (row.senderId.isNotEmpty() && row.senderId != readOnlyAtDispatch) continue
                guard(session)
                val note = OutboxFailures.ledger.note(row.senderId, row.id)
                if (note != null) continue
                // The row is marked Sending before the attempt, so the clean-up after a network
                // failure can find it.
                db.withTransaction {
                    guard(session)
                    dao.setStatus(row.id, SendStatus.Sending.key)
                    guard(session)
                }
                when (val o = trySend(row, session)) {
                    is Outcome.Sent -> sentAny = true
                    is Outcome.Refused -> markFailed(row, o.note, session)
                    is Outcome.LostFile -> markFailed(row, "Файл не дождался отправки — он больше недоступен на компьютере. Запишите или выберите, пожалуйста, ещё раз.", session)
                    Outcome.NetworkFailed -> {
                        markFailed(row, note = null, session)
                        networkDown = true
                        // Later rows are not attempted and keep their queued status.
                        break
                    }
                }
            }

            // After a network failure, rows still marked Sending are marked Failed.
            if (networkDown) {
                val stillSending = dao.pending(chatId).filter { it.status == SendStatus.Sending.key }
                for (it in stillSending) {
                    db.withTransaction {
                        guard(session)
                        dao.setStatus(it.id, SendStatus.Failed.key)
                        guard(session)
                    }
                }
            }

            // No refresh after a network failure, even if some rows went out first.
            if (sentAny && !networkDown) chatList.requestRefresh()
            ChatResult(sentAny = sentAny, networkFailed = networkDown)
        }
    }
}
