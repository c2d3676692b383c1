package ru.garsario.garsario.feature.chats.data

import dagger.Lazy
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import javax.inject.Singleton
import ru.garsario.garsario.core.api.RequestSessionEpoch
import ru.garsario.garsario.core.runtime.ResumableUploader
import ru.garsario.garsario.core.storage.db.AppDatabase
import ru.garsario.garsario.core.storage.db.withCapturedSession084
import ru.garsario.garsario.core.storage.db.withTransaction
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.auth.data.AuthStatus
import ru.garsario.garsario.feature.auth.data.SessionHooks
import ru.garsario.garsario.feature.chats.data.db.MessagesDao

@Singleton
class ChatOutbox @Inject constructor(
    private val db: AppDatabase,
    private val dao: MessagesDao,
    private val chatList: ChatListRepository,
    private val files: OutboxFiles,
    private val progress: UploadProgress,
    private val resumable: ResumableUploader,
    private val auth: Lazy<AuthRepository>,
) : SessionHooks {

    // Set while a drain runs, so overlapping drain() calls return at once.
    private val draining = AtomicBoolean(false)
    // Start time of the last drain, used for the cooldown; reset to 0 after a failed drain.
    @Volatile private var lastDrainAt = 0L

    /**
     * Drops a pending message's local state: cancels the resumable upload of each
     * attachment file, then forgets its failure ledger entry, deletes the local
     * attachment files and clears their upload progress.
     */
    suspend fun dropPending(messageId: String) {
        val session = sendingSession()
        // Every step below is checked with guard against the session captured at entry, including
        // before and after each cancel.
        db.withCapturedSession084({
            guard(session)
            true
        }) {
            val row = db.withTransaction {
                guard(session)
                dao.getPendingLeaderOutgoing(messageId)
            } ?: return@withCapturedSession084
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
}
