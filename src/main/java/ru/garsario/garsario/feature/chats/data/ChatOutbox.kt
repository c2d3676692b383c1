package ru.garsario.garsario.feature.chats.data

import dagger.Lazy
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import retrofit2.HttpException
import ru.garsario.garsario.core.api.RequestSessionEpoch
import ru.garsario.garsario.core.api.TokenStorage
import ru.garsario.garsario.core.di.ApplicationScope
import ru.garsario.garsario.core.log.Log
import ru.garsario.garsario.core.platform.AppDirs
import ru.garsario.garsario.core.realtime.SocketService
import ru.garsario.garsario.core.runtime.ResumableUploader
import ru.garsario.garsario.core.storage.db.AppDatabase
import ru.garsario.garsario.core.storage.db.withCapturedSession
import ru.garsario.garsario.core.storage.db.withTransaction
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.auth.data.AuthStatus
import ru.garsario.garsario.feature.auth.data.SessionCleanup
import ru.garsario.garsario.feature.auth.data.SessionHooks
import ru.garsario.garsario.feature.chats.data.db.MessageRow
import ru.garsario.garsario.feature.chats.data.db.MessagesDao
import ru.garsario.garsario.feature.chats.ui.media.MediaRules

/**
 * Очередь исходящих сообщений чата: сообщение сначала сохраняется локально как `pending`,
 * затем очередь досылает его через [drain].
 *
 * The WRITE side of the messaging pipeline: it enqueues outgoing messages as optimistic
 * `SendStatus.Sending` rows in Room and then sends them.
 *
 * An account switch is enforced WITHIN the admission transaction: the signed-in sender and an
 * optional `canEnqueue` predicate are re-checked before the insert.
 *
 * The single chat outbox. Its local state (failure ledger, sync-gap prefs,
 * forward ids, stored messages, chat list and outbox files) is wiped together
 * with the user's data.
 */
@Singleton
class ChatOutbox @Inject constructor(
    private val api: ChatsApi,
    private val db: AppDatabase,
    internal val dao: MessagesDao,
    internal val chatList: ChatListRepository,
    internal val files: OutboxFiles,
    private val progress: UploadProgress,
    internal val sentMedia: SentMediaCache,
    private val resumable: ResumableUploader,
    private val auth: Lazy<AuthRepository>,
    socket: SocketService,
    @ApplicationScope private val scope: CoroutineScope,
    internal val tokens: TokenStorage,
) : SessionHooks {

    // Per-chat mutex.
    private val chatLocks = ConcurrentHashMap<String, Mutex>()

    private val draining = AtomicBoolean(false)

    // Время последнего слива очереди.
    @Volatile private var lastDrainAt = 0L

    private val forwardIds = ConcurrentHashMap<String, String>()

    init {
        // `socket:connected` → дёргаем слив, доставляя оставшиеся pending.
        scope.launch { collectSocketEvents(socket) }
        // Через 2 с после старта сливаем то, что осталось в очереди.
        scope.launch {
            delay(2_000)
            drain()
        }
    }

    /**
     * Reads the user and sessionEpoch under one lock so they describe the same session. Throws
     * CancellationException when there is no authenticated user or no access token.
     */
    internal fun sendingSession(): SendingSession = synchronized(tokens) {
        val state = auth.get().state.value
        val user = state.user
        if (state.status != AuthStatus.Authenticated || user == null || tokens.accessToken() == null) {
            throw CancellationException("Sending session unavailable")
        }
        SendingSession(user.id, tokens.sessionEpoch)
    }

    /**
     * Throws CancellationException if the epoch moved, the state is no longer Authenticated, or
     * the user id differs from the captured owner. Work begun under an earlier session ends as a
     * cancellation, not as an error.
     */
    internal fun guard(session: SendingSession) {
        synchronized(tokens) {
            val state = auth.get().state.value
            val epoch = tokens.sessionEpoch
            if (epoch != session.epoch || state.status != AuthStatus.Authenticated || state.user?.id != session.owner) {
                throw CancellationException("Sending session changed")
            }
        }
    }

    /**
     * Holds the tokens lock across both the check and the block, so a session switch cannot land
     * between guard passing and block running. Calling guard here locks tokens a second time,
     * which JVM monitors allow because they are reentrant.
     */
    private fun <R> mutateSession(session: SendingSession, block: () -> R): R = synchronized(tokens) {
        guard(session)
        block()
    }

    /** Дёрнуть слив очереди вне коллектора (напр. на `socket:ready`) — не блокируя коллектор. */
    fun kick() {
        scope.launch { drain() }
    }

    /**
     * May throw CancellationException before anything is stored if no sending session exists.
     */
    suspend fun enqueueText(chatId: String, text: String, replyTo: ChatMessage?): String? {
        return prepareText(chatId, text, replyTo).commit()
    }

    /**
     * Session, visibility stamp and client id are captured here; nothing is written until commit
     * runs the block.
     */
    internal fun prepareText(chatId: String, text: String, replyTo: ChatMessage?): TextAdmission {
        val session = sendingSession()
        val visibility = chatList.messageVisibilityStamp()
        val clientId = newLocalId()
        // clientMessageId наш же: тот же, по которому потом дедупится ack сервера.
        return TextAdmission(clientId) {
            // Сессия и видимость чата проверяются в той же транзакции, что и вставка.
            enqueueVisibleText(chatId, text, replyTo, clientId, session, visibility)
        }
    }

    /**
     * Copies the attachments into the outbox and queues them as one message
     * for the current sending session, returning the queued message id.
     * On failure the copies are cleaned up before the error is rethrown.
     */
    suspend fun enqueueAttachments(
        chatId: String,
        attachments: List<Attachment>,
        text: String? = null,
        replyTo: ChatMessage? = null,
        expectedSenderId: String? = null,
        canEnqueue: () -> Boolean = { true },
    ): String {
        val session = sendingSession()
        requireWritable(chatId)
        guard(session)
        val owner = session.owner
        // Refuse to send when the session's account is not the expected sender.
        if (expectedSenderId != null && owner != expectedSenderId) {
            throw IllegalStateException("Sending account changed")
        }
        val copies = mutableListOf<String>()
        val localId = newLocalId()
        var publicationAttempted = false

        try {
            val stashed = withContext(Dispatchers.IO) {
                stashAttachments(attachments, copies)
            }
            // Each IO step suspends, so the session is guarded again after it returns.
            guard(session)

            withContext(Dispatchers.IO) {
                adoptStashedAudio(session, stashed)
            }
            guard(session)
            val queued = enqueue(
                chatId, text, stashed, replyTo, owner, {
                    // The session is rechecked right before the message is queued, because it may
                    // have changed since the earlier checks.
                    guard(session)
                    canEnqueue()
                }, localId, session,
                { publicationAttempted = true },
            )
            // Prepared source files are dropped only once queuing has succeeded.
            mutateSession(session) {
                attachments.mapNotNull(Attachment::localPath).forEach(files::dropPrepared)
            }
            return queued
        } catch (error: Throwable) {
            // NonCancellable lets the cleanup finish even when the failure is a cancellation,
            // since a cancelled context would abort its suspending IO work.
            withContext(NonCancellable + Dispatchers.IO) {
                dropCopiesIfUnpublished(publicationAttempted, copies)
            }
            throw error
        }
    }

    internal suspend fun enqueue(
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
            replyToId = replyTo?.id,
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
            dao.upsert(MessageRow.from(optimistic, queuedAt = now))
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

    /**
     * Drops a pending message's local state: cancels the resumable upload of each
     * attachment file, then forgets its failure ledger entry, deletes the local
     * attachment files and clears their upload progress.
     */
    suspend fun dropPending(messageId: String) {
        val session = sendingSession()
        // Every step below is checked with guard against the session captured at entry, including
        // before and after each cancel.
        db.withCapturedSession({
            guard(session)
            true
        }) {
            val row = db.withTransaction {
                guard(session)
                deleteOwnPendingRow(session, messageId)
            } ?: return@withCapturedSession
            val attachments = row.toModel().attachments
            // Uploads are cancelled first; files and progress are cleared only after every cancel
            // has returned.
            for (path in attachments.mapNotNull { it.localPath }) {
                guard(session)
                resumable.cancel(
                    File(path),
                    RequestSessionEpoch(session.epoch),
                    session.owner,
                ) { change -> mutateSession(session, change) }
                guard(session)
            }

            mutateSession(session) {
                OutboxFailures.ledger.forget(row.senderId, row.id)
                for (p in attachments.mapNotNull { it.localPath }) {
                    files.drop(p)
                }
                // Progress is keyed by attachment url, so attachments with no local path are
                // cleared too.
                for (a in attachments) progress.clear(a.url)
            }
        }
    }

    suspend fun drain() {
        if (auth.get().state.value.status != AuthStatus.Authenticated) return
        val session = sendingSession()
        val now = System.currentTimeMillis()
        // 5 s cooldown between drains.
        if (now - lastDrainAt < 5000L) return
        // The cooldown is checked before the flag, so a call rejected by cooldown never takes it.
        if (!draining.compareAndSet(false, true)) return
        lastDrainAt = now
        var dirty = false
        // A network failure (or any other exception) resets the cooldown clock,
        // so the next trigger drains again right away.
        var hadNetworkFailure = false
        try {
            for (chatId in dao.chatsWithPending()) {
                guard(session)
                val result = sendChat(chatId, session)
                // The chat list is refreshed only when something was actually sent.
                if (result.sent) dirty = true
                if (result.networkFailed) hadNetworkFailure = true
            }
        } catch (cancelled: CancellationException) {
            // Cancellation propagates; the guard and clock are handled below.
            throw cancelled
        } catch (e: Exception) {
            hadNetworkFailure = true
        } finally {
            draining.set(false)
            if (hadNetworkFailure) lastDrainAt = 0L
        }
        // Reached after a swallowed exception too, so chats sent before it still refresh the list;
        // cancellation skips this.
        if (dirty) chatList.requestRefresh()
    }

    private suspend fun sendChat(chatId: String, session: SendingSession): ChatResult {
        guard(session)
        // chatList.current — in-memory snapshot of the last fetched chat list.
        chatList.current.value
            .firstOrNull { it.id == chatId }
            ?.let { if (it.readOnly) return ChatResult(sent = false, networkFailed = false) }

        // The snapshot may be stale, so the stored chat row's readOnly flag is checked too.
        db.chats().get(chatId)?.toModel()?.let { if (it.readOnly) return ChatResult(sent = false, networkFailed = false) }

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
            ChatResult(sent = sentAny, networkFailed = networkDown)
        }
    }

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
                dao.upsert(MessageRow.from(retainImmediateMedia(message, pending)))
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

    /**
     * Кэширует отправленные медиафайлы (image/video/audio) под серверным
     * url вложения. Списки сопоставляются попарно; при разной длине
     * ничего не делается.
     */
    private suspend fun adoptSent(
        local: List<Attachment>,
        uploaded: List<Attachment>,
        session: SendingSession,
    ) {
        if (local.size != uploaded.size) return
        for ((l, s) in local.zip(uploaded)) {
            val localPath = l.localPath ?: continue
            // Entries still local or without a server url have no key to cache under.
            if (s.isLocal || s.url.isEmpty()) continue
            val kind = s.kind
            if (kind != "image" && kind != "video" && kind != "audio") continue
            try {
                withContext(Dispatchers.IO) {
                    adoptSentMedia(session, s, localPath, l)
                }
            } catch (e: CancellationException) {
                // Coroutine cancellation must propagate and not be treated as a cache failure.
                throw e
            } catch (e: Exception) {
                // Для аудио сбой кэширования — ошибка отправки;
                // для остальных видов — только предупреждение в лог.
                if (kind == "audio") throw e
                Log.w("XionOutbox", "кэш отправленного: ${e.javaClass.simpleName}")
            }
        }
    }

    // ── Загрузка вложений (с диска) ───────────────────────────────────────

    /**
     * Заливает файл через [ResumableUploader]; multipart-загрузка идёт через
     * [ChatsApi.upload]. Прогресс отправки передаётся в [UploadProgress].
     */
    private suspend fun upload(
        resolvedPath: String,
        att: Attachment,
        session: SendingSession,
    ): Attachment {
        guard(session)
        val file = File(resolvedPath)
        val name = att.name ?: file.name
        val mime = att.mime ?: guessMime(file.name)

        // MIME задаётся явно в делегате тела запроса.
        val delegate = file.asRequestBody(mime.toMediaTypeOrNull())
        // Прогресс отправки тела вложения.
        val body = ProgressRequestBody(delegate) { sent, total ->
            uploadProgress(session, att, sent, total)
        }
        val part = MultipartBody.Part.createFormData("file", name, body)

        val json = try {
            resumable.upload(
                file = file,
                name = name,
                mime = mime ?: "application/octet-stream",
                progress = { sent, total -> uploadProgress(session, att, sent, total) },
                legacy = { guard(session); api.upload(part, RequestSessionEpoch(session.epoch)) },
            ).also { guard(session) }
        } catch (e: Exception) {
            // При ошибке сбрасываем прогресс вложения.
            mutateSession(session) { progress.clear(att.url) }
            throw e
        }
        return uploadedAttachment(att, json)
    }

    /** Upload progress of [att], published only while [session] is current. */
    private fun uploadProgress(session: SendingSession, att: Attachment, sent: Long, total: Long) =
        mutateSession(session) { progress.report(att.url, sent, total) }

    // ── Пересланное ───────────────────────────────────────────────────────

    /**
     * Пересылка — обычная отправка с forwardedFrom; вложения исходного
     * сообщения передаются как есть. Клиентский id один и тот же для
     * повторов одной и той же пересылки.
     */
    suspend fun forward(targetChatId: String, source: ChatMessage): ChatMessage {
        val session = sendingSession()
        requireWritable(targetChatId)
        guard(session)
        // id кэшируется по ключу операции: повторная пересылка того же
        // сообщения в тот же чат получает тот же id. Владелец и эпоха
        // сессии входят в ключ, чтобы id не переходил между сессиями.
        val operationKey =
            session.owner + "|" + session.epoch + "|" + targetChatId + "|" + source.id
        // getOrPut on a ConcurrentMap goes through putIfAbsent, so concurrent callers all get the
        // one stored id.
        val clientId = forwardIds.getOrPut(operationKey) {
            "fwd_" + (System.nanoTime() / 1000) + "_" + Random.nextLong(2L shl 31)
        }
        val body = sendBody(
            source.text,
            source.attachments,
            null,
            source.forwardedFrom ?: source.senderName,
            clientId,
        )
        val msg = ChatMessage.fromJson(api.send(targetChatId, body, RequestSessionEpoch(session.epoch)))
        mutateSession(session) {
            // Two-argument remove drops the entry only while it still maps to this clientId. If
            // send throws, this line is never reached, so a retry reuses the same id.
            forwardIds.remove(operationKey, clientId)
            chatList.requestRefresh()
        }
        return msg
    }

    private suspend fun requireWritable(chatId: String) {
        // The in-memory chat list is checked first; the stored chat row is
        // consulted when the list does not already mark the chat read-only.
        val readOnly = chatList.current.value.firstOrNull { it.id == chatId }?.readOnly == true ||
            db.chats().get(chatId)?.toModel()?.readOnly == true
        // check throws IllegalStateException, so call this before writing anything for the chat.
        check(!readOnly) { "Official notices are read-only" }
    }

    override suspend fun wipeUserData() {
        OutboxFailures.ledger.clear()
        // commit() writes synchronously, so the gap prefs are already empty when this returns.
        AppDirs.prefs("latest_sync_gaps").edit().clear().commit()
        forwardIds.clear()
        dao.clear()
        chatList.clear()
        files.clear()
    }

    override suspend fun wipeUserData(cleanup: SessionCleanup) {
        // Runs before anything is cleared, so a failing check leaves all state untouched.
        cleanup.checkCurrent()
        // Messages and the chat list are cleared inside one database transaction, so both clears
        // run as a single unit.
        db.withTransaction {
            dao.clear()
            chatList.clear()
        }
        // These clears run only after the transaction block returns; if it throws, none of them
        // happen.
        cleanup.mutate {
            OutboxFailures.ledger.clear()
            AppDirs.prefs("latest_sync_gaps").edit().clear().commit()
            forwardIds.clear()
            files.clear()
        }
    }

    private data class ChatResult(val sent: Boolean, val networkFailed: Boolean)

    /** How a single send attempt ended. */
    private sealed interface Outcome {
        /** Accepted by the server. */
        data object Sent : Outcome
        /** The source file can no longer be read. */
        data object LostFile : Outcome
        /** Server definitively rejected the draft (4xx except 408/429). */
        data class Refused(val note: String) : Outcome
        /** Transport / transient — same draft may be retried with the same id. */
        data object NetworkFailed : Outcome
    }

    /** The account and session epoch a send belongs to. */
    internal data class SendingSession(val owner: String, val epoch: Long)

    /**
     * A one-shot text send: [commit] runs the admission once; a second call fails.
     */
    class TextAdmission internal constructor(
        val clientId: String,
        private val admit: suspend () -> String?,
    ) {
        private val started = AtomicBoolean(false)

        suspend fun commit(): String? {
            // compareAndSet lets only the first caller run admit, even when calls race; every
            // later call throws IllegalStateException.
            check(started.compareAndSet(false, true)) { "Text intent already submitted" }
            return admit()
        }
    }

    companion object {
        private const val TAG = "XionOutbox"
        private const val DRAIN_GAP_MS = 5_000L
        const val LOST_FILE_TEXT =
            "Файл не дождался отправки — он больше недоступен на компьютере. Запишите или выберите, пожалуйста, ещё раз."
    

        /** Human note for a server-definitive 4xx, and only then: 408/429 and
         *  all non-4xx errors count as transient and give `null`. */
        fun serverRefused(e: Throwable): String? {
            // Errors that are not HTTP errors, such as IO failures, give null and count as
            // transient.
            val code = (e as? HttpException)?.code() ?: return null
            return when (code) {
                // This branch must stay above the 400..499 range, because `when` takes the first
                // match.
                408, 429 -> null // timeouts / throttling — look the same as transport
                in 400..499 -> when (code) {
                    401 -> "Сессия истекла. Войдите снова, затем повторите отправку."
                    403 -> "Отправить не удалось: нет доступа к этому чату."
                    413 -> "Файл слишком большой для отправки. Выберите, пожалуйста, файл поменьше."
                    else -> "Отправить не удалось — сообщение не приняли. Попробуйте отправить заново."
                }
                else -> null
            }
        }

        /** The JSON body for sending a message; empty fields are left out. */
        fun sendBody(
            text: String?,
            attachments: List<Attachment>,
            replyToId: String?,
            forwardedFrom: String?,
            clientId: String?,
        ): JsonObject = buildJsonObject {
            // Null and empty text are both left out. The same rule applies to clientId.
            if (!text.isNullOrEmpty()) put("text", text)
            if (attachments.isNotEmpty()) put("attachments", JsonArray(attachments.map { it.toJson() }))
            // Only null is left out here, so an empty replyToId or forwardedFrom is still sent.
            replyToId?.let { put("replyToId", it) }
            forwardedFrom?.let { put("forwardedFrom", it) }
            if (!clientId.isNullOrEmpty()) put("clientId", clientId)
        }

        /** Local id: `local_<time>_<random>`. The time part mixes milliseconds with
         *  a slice of the nanosecond clock; the random part keeps ids made in the
         *  same instant apart. */
        fun newLocalId(): String {
            // Milliseconds are scaled by 1000 and the microsecond slice of the nano clock fills
            // the last three digits (0..999). For example, 1_000 ms and nanoTime 5_678_000 give
            // 1_000_678.
            val timeId = System.currentTimeMillis() * 1_000 + ((System.nanoTime() / 1_000) % 1_000)
            // The random suffix lies in 0 until 2^32.
            return "local_${timeId}_${Random.nextLong(1L shl 32)}"
        }

        /** The message attachment for an uploaded blob. Server dimensions are used
         *  only when both are in range; otherwise the local ones are kept. Sizes and
         *  durations that are not positive are ignored. */
        fun uploadedAttachment(a: Attachment, d: JsonObject): Attachment {
            // Values outside 1..100_000, or missing ones, become null.
            val width = long_(d, "width")
                ?.takeIf { it in 1..100_000 }?.toInt()
            val height = long_(d, "height")
                ?.takeIf { it in 1..100_000 }?.toInt()
            // Width and height are taken as a pair, so a server width is never mixed with a local
            // height.
            val (finalWidth, finalHeight) = if (width != null && height != null) width to height else a.width to a.height
            return Attachment(
                kind       = a.kind,
                url        = str(d, "url").orEmpty(),
                name       = a.name ?: str(d, "name"),
                size       = long_(d, "size")?.takeIf { it > 0 } ?: a.size?.takeIf { it > 0 },
                mime       = str(d, "mime") ?: a.mime,
                durationMs = a.durationMs ?: long_(d, "durationMs")?.takeIf { it > 0 },
                waveform   = a.waveform,
                width      = finalWidth,
                height     = finalHeight,
                thumbUrl   = str(d, "thumbUrl")?.takeIf { it.isNotBlank() },
                contactName = a.contactName,
                contactPhones = a.contactPhones,
                voiceIdentity = a.voiceIdentity,
            )
        }

        /** Best-effort MIME guess from a file name's extension. */
        private fun guessMime(name: String): String =
            MediaRules.mimeFromName(name) ?: "application/octet-stream"
    
    }
}
