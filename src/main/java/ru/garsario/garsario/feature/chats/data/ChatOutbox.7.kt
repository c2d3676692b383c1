package ru.garsario.garsario.feature.chats.data

import java.io.File
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import ru.garsario.garsario.core.api.RequestSessionEpoch
import ru.garsario.garsario.core.storage.db.AppDatabase
import ru.garsario.garsario.core.storage.db.withTransaction
import ru.garsario.garsario.feature.auth.data.SessionHooks
import ru.garsario.garsario.feature.chats.data.db.MessageRow
import ru.garsario.garsario.feature.chats.data.db.MessagesDao

@Singleton
class ChatOutbox @Inject constructor(
    private val api: ChatsApi,
    private val db: AppDatabase,
    private val dao: MessagesDao,
    private val files: OutboxFiles,
    private val progress: UploadProgress,
) : SessionHooks {

    /**
     * Send one pending row, reconciling the outcome with every local reality:
     *
     *  1. Upload its files (carrying any already uploaded across a retry).
     *  2. Send with the pending message id as the client id.
     *  3. **Confirm the delete and the write together**, then drop the files.
     *     Remove the pending row and store the server copy as one step, so a
     *     failure mid-write can’t destroy the message locally while the send
     *     itself is retryable. And only once the delete survives do its files
     *     go: a failure before that must not delete what a retry depends on.
     *
     * A failure that leaves the row queued reports *why* (see [Outcome]).
     */
    private suspend fun trySend(row: MessageRow, session: SendingSession): Outcome {
        guard(session)
        val pending = row.toModel()
        val localPaths = pending.attachments.mapNotNull { it.localPath }
        // Only run once the pending row is confirmed gone. Every failure path that keeps the row
        // queued skips it, so retries still find their files.
        fun cleanUp() {
            localPaths.forEach(files::drop)
            pending.attachments.forEach { progress.clear(it.url) }
            OutboxFailures.ledger.forget(row.senderId, row.id)
        }
        return try {
            // `uploaded` was journaled only after every upload succeeded, so
            // its presence means they need not run again. Else upload them
            // all and journal the result.
            val attachments = row.uploaded() ?: run {
                val uploaded = mutableListOf<Attachment>()
                for (attachment in pending.attachments) {
                    val local = attachment.localPath
                    if (local == null) {
                        // Already a server URL (a retried row): nothing to send.
                        uploaded += attachment
                        continue
                    }
                    // A local file whose bytes are gone is not an error: it is
                    // a message that can never be sent. Reporting it the same
                    // way as a network error would retry it forever; doing
                    // nothing would leave the row spinning invisibly instead.
                    if (!File(local).exists()) return Outcome.LostFile
                    uploaded += upload(local, attachment, session)
                    // Stop between uploads once the session is no longer current.
                    guard(session)
                }
                // When every attachment already had a server URL, nothing was uploaded and there
                // is nothing to journal.
                if (localPaths.isNotEmpty()) {
                    // Atomic: a post-check write could otherwise park over the
                    // delete that just landed.
                    db.withTransaction {
                        guard(session)
                        dao.setUploaded(row.id, MessageRow.attachmentsToJson(uploaded))
                        guard(session)
                    }
                }
                uploaded
            }
            guard(session)
            // Before the network, not after the reply: an upload has already
            // happened by now, and from here we may be slow. State the intent.
            adoptSent(pending.attachments, attachments, session)
            // Remember whether the conversation was cached before sending: if
            // it disappears during the send, the local delete wins.
            val chatWasInCache = db.chats().get(row.chatId) != null
            guard(session)
            val ack = api.send(
                pending.chatId,
                sendBody(
                    text = pending.text,
                    attachments = attachments,
                    replyToId = pending.replyToId,
                    forwardedFrom = pending.forwardedFrom,
                    clientId = pending.id,
                ),
                RequestSessionEpoch(session.epoch),
            )
            val persisted = ChatMessage.fromJson(ack)
            // A mismatched acknowledgement throws into the catch below before anything local
            // changes. The row is still queued there, so the outcome comes from serverRefused
            // rather than Sent. A null clientId passes; only a different one fails.
            require(
                persisted.id.isNotBlank() &&
                    !persisted.isLocal &&
                    persisted.chatId == pending.chatId &&
                    persisted.senderId == pending.senderId &&
                    (str(ack, "clientId") == null || str(ack, "clientId") == pending.id),
            ) { "Send acknowledgement does not match the pending message" }
            // The network said yes; reconcile that with local reality before
            // anything destructive happens, in one transaction.
            guard(session)
            db.withTransaction {
                guard(session)
                // A row that is missing, no longer pending, or now under another chat or sender is
                // left untouched. The code after the transaction still runs cleanUp and reports
                // Sent.
                val current = dao.get(row.id) ?: return@withTransaction
                if (!current.pending || current.chatId != row.chatId || current.senderId != row.senderId) {
                    return@withTransaction
                }
                val localChat = db.chats().get(row.chatId)
                // The pending row goes before the blocked and cleared checks, so a send the server
                // accepted never stays queued, even when its server copy is withheld.
                dao.delete(row.id)
                // Deleted locally while this send was in flight: neither the
                // pending row nor its server copy may reappear.
                if ((chatWasInCache && localChat == null) || localChat?.peerBlocked == true) return@withTransaction
                // Locally deleted history stays deleted. The server successfully
                // received the retry, but this device deliberately keeps no row
                // at or before its own clear boundary.
                val clearedAt = localChat?.clearedAt
                // Inclusive: a message stamped exactly at the clear boundary is dropped too.
                if (clearedAt != null && persisted.createdAt.toEpochMilli() <= clearedAt) return@withTransaction
                val messageId = persisted.id
                val existing = dao.get(messageId)?.toModel()
                // Throwing here leaves the outcome to the catch below, which decides by whether
                // the pending row still exists.
                require(existing == null || (existing.chatId == row.chatId && existing.senderId == row.senderId)) {
                    "Send acknowledgement collides with an unrelated message"
                }
                // Prefer a row already stored under the server id over the
                // acknowledgement's copy.
                val message = existing ?: persisted
                dao.upsert(MessageRow.from(retainImmediateMedia110(message, pending)))
                guard(session)
            }
            mutateSession(session) { cleanUp() }
            Outcome.Sent
        } catch (e: CancellationException) {
            // Rethrown before the generic catch so a cancelled coroutine propagates instead of
            // being reported as a network failure that leaves the row queued.
            throw e
        } catch (e: Exception) {
            // Decided by what the local store says NOW, not by the exception:
            // a delete landing between the send and its returning loses the
            // race either way. Gone ⇒ the send went through; finish the files
            // it left behind.
            guard(session)
            // Whether our own delete committed or a local delete raced it, a missing row means
            // nothing is left to retry.
            val stillQueued = dao.get(row.id) != null
            if (!stillQueued) {
                // This generation still owned persistence. Cleanup cannot cross
                // a local account replacement into the next actor's files.
                mutateSession(session) { cleanUp() }
                return Outcome.Sent
            }
            // Was the server the one that refused, or the network? Both keep
            // the row queued; only the second is worth retrying automatically.
            val refusal = serverRefused(e)
            if (refusal != null) Outcome.Refused(refusal) else Outcome.NetworkFailed
        }
    }
}
