package ru.garsario.garsario.feature.chats.data

import dagger.Lazy
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.garsario.garsario.core.storage.db.AppDatabase
import ru.garsario.garsario.core.storage.db.withTransaction
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.auth.data.SessionHooks
import ru.garsario.garsario.feature.chats.data.db.MessageRow
import ru.garsario.garsario.feature.chats.data.db.MessagesDao

/**
 * The WRITE side of the messaging pipeline: it enqueues outgoing messages as optimistic
 * `SendStatus.Sending` rows in Room and then sends them.
 *
 * An account switch is enforced WITHIN the admission transaction: the signed-in sender and an
 * optional `canEnqueue` predicate are re-checked before the insert.
 */
@Singleton
class ChatOutbox @Inject constructor(
    private val db: AppDatabase,
    private val dao: MessagesDao,
    private val auth: Lazy<AuthRepository>,
    private val scope: CoroutineScope,
) : SessionHooks {

    private suspend fun enqueue(
        chatId: String,
        text: String?,
        atts: List<Attachment>,
        replyTo: ChatMessage?,
        /** Optional sender id that must still match the signed-in account. */
        expectedSenderId: String? = null,
        /** Account-scoped availability re-checked inside the same transaction before insert. */
        canEnqueue: () -> Boolean = { true },
        /** The optimistic message's local id. */
        localId: String = newLocalId(),
        /** The sending session every guarded operation of this enqueue is bound to. */
        session: SendingSession,
        /** Invoked right before the optimistic row is written. */
        onPublicationAttempt: () -> Unit = {},
    ): String {
        // Refuse the write on-device BEFORE persisting anything.
        requireWritable(chatId)
        guard(session)
        // Identity is the signed-in account; it is re-read inside the transaction below, so the
        // optimistic row stamped here belongs to the same account.
        val me = auth.get().state.value.user ?: error("No sending account")
        // A null expectedSenderId skips this check, but the id is still re-compared inside the
        // transaction.
        if (expectedSenderId != null && expectedSenderId != me.id) error("Sending account changed")

        // An optimistic message keyed by a TEMPORARY local id, so the UI renders the sent bubble
        // instantly.
        val now = System.currentTimeMillis()
        // Empty text becomes null, and any attachment makes the type "media". For example, text ""
        // with one attachment gives text null and type "media".
        val optimistic = ChatMessage(
            id = localId,
            chatId = chatId,
            senderId = me.id,
            text = text?.takeIf { it.isNotEmpty() },
            createdAt = java.time.Instant.ofEpochMilli(now),
            senderName = me.firstName,
            attachments = atts,
            type = if (atts.isEmpty()) "text" else "media",
            replyTo = replyTo?.id,
            replyToText = replyTo?.text,
            replyToSender = replyTo?.senderName,
            status = SendStatus.Sending,
        )
        // This runs before the transaction, so it fires even when the checks inside later throw
        // and nothing is stored.
        onPublicationAttempt()
        db.withTransaction {
            guard(session)
            val user = auth.get().state.value.user
            // A signed-out account, a different signed-in id, or canEnqueue() returning false
            // throws here before the upsert, so no row is written for a changed context.
            if (!(user?.id == me.id && canEnqueue())) error("Sending context changed")
            requireWritable(chatId)
            dao.upsert(MessageRow.from(optimistic, fetchedAt = now))
            // This is checked again after the write, so a session change during the upsert still
            // makes this enqueue fail.
            guard(session)
        }
        // Sending starts only after the transaction block returns and is not awaited, so the
        // caller gets the local id at once.
        scope.launch {
            sendChat(chatId, session)
        }
        return optimistic.id
    }

    fun retry(chatId: String, manual: Boolean) {
        // If sendingSession() throws CancellationException, retry does nothing.
        val session = try {
            sendingSession()
        } catch (_: CancellationException) {
            return
        }
        scope.launch {
            guard(session)
            if (manual) {
                // Only the session owner's pending rows have their failure records forgotten;
                // rows from another account are left untouched.
                dao.pending(chatId)
                    .filter { it.senderId == session.owner }
                    .forEach { row ->
                        mutateSession(session) {
                            OutboxFailures.ledger.forget(row.senderId, row.id)
                        }
                    }
            }
            // The session is re-checked because the pending read above suspends, so the session
            // may have ended before sending.
            guard(session)
            sendChat(chatId, session)
        }
    }
}
