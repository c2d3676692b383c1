/*
 * Keeps a chat's newest server messages in local storage and fills any history gap between the
 * latest server page and what is already stored. Work on one chat is serialized through a per-chat
 * mutex shared by sync and arrival writes. sync takes a local snapshot, loads the latest page and
 * writes it through LatestMessagesPageSync in one transaction. When that page is full and starts
 * after the known boundary, it walks up to MAX_GAP_PAGES older pages and reconciles them. Session
 * checks run between steps, so an account or chat change stops the work with a
 * CancellationException.
 */
package ru.garsario.garsario.feature.chats.data

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.garsario.garsario.core.log.Log
import ru.garsario.garsario.core.platform.AppDirs
import ru.garsario.garsario.core.platform.KeyValuePrefs
import ru.garsario.garsario.core.storage.db.AppDatabase
import ru.garsario.garsario.core.storage.db.checkCapturedSession
import ru.garsario.garsario.core.storage.db.publishCapturedSession
import ru.garsario.garsario.core.storage.db.withCapturedSession
import ru.garsario.garsario.core.storage.db.withTransaction
import ru.garsario.garsario.feature.chats.data.db.ChatRow
import ru.garsario.garsario.feature.chats.data.db.MessagesDao

/**
 * Syncs the newest server messages of a chat into storage and, when the latest page does not reach
 * the locally known history, walks older pages to fill the gap.
 */
class LatestMessagesSync(
    internal val db: AppDatabase,
    internal val dao: MessagesDao,
    /**
     * Loads a page of messages for a chat, optionally before an ISO timestamp cursor.
     */
    private val load: suspend (chatId: String, beforeIso: String?) -> List<ChatMessage>,
    private val checkpoints: KeyValuePrefs? = null,
    private val trace: (phase: String, elapsedMs: Long, count: Int) -> Unit = { phase, ms, count ->
        Log.d("HeonChatTiming", "sync phase=$phase elapsedMs=$ms count=$count")
    },
    private val onLatestCommitted: suspend (String) -> Unit = {},
) {
    // Created on first use; when no checkpoints store is passed in, it falls back to the shared
    // prefs file named here.
    internal val boundary: HistoryBoundary by lazy {
        HistoryBoundary(checkpoints ?: AppDirs.prefs("latest_sync_gaps"))
    }

    /**
     * Whether the history window of the given owner/chat has been marked complete.
     */
    fun hasCompleteWindow(chatId: String, owner: String): Boolean = boundary.isComplete(owner, chatId)

    private companion object {
        /** Maximum number of older pages fetched while filling a gap. */
        const val MAX_GAP_PAGES = 10

        /** Number of newest stored messages read as the local snapshot. */
        const val KEEP = 3000
    }

    // Holds one Mutex per chatId, created on demand by getOrPut and never removed here, so sync
    // and arrival writes for the same chat never interleave.
    private val locks = ConcurrentHashMap<String, Mutex>()

    /**
     * Stores an arrival under a captured session by delegating to [storeOpenArrival].
     */
    suspend fun storeClosedArrival(
        chatId: String,
        accountId: String,
        isCurrent: () -> Boolean,
        write: suspend () -> Unit,
    ) = db.withCapturedSession(isCurrent) {
        storeOpenArrival(chatId, accountId, isCurrent, write)
    }

    // Runs write in a transaction under the chat's lock, then reads the boundary ticket and
    // completes the window only when the ticket holds no preserved boundary.
    suspend fun storeOpenArrival(
        chatId: String,
        accountId: String,
        isCurrent: () -> Boolean,
        write: suspend () -> Unit,
    ) = db.withCapturedSession(isCurrent) {
        // Serialize with sync for the same chat.
        locks.getOrPut(chatId) { Mutex() }.withLock {
            // The session is re-checked around every step, so a switch during write or the ticket
            // read throws before the next step runs.
            checkAccount(isCurrent)
            db.withTransaction {
                checkAccount(isCurrent)
                write()
                checkAccount(isCurrent)
                val interrupted = boundary.ticket(accountId, chatId)
                checkAccount(isCurrent)
                if (interrupted.boundary == null) boundary.complete(accountId, chatId, interrupted)
            }
        }
    }

    /** Returns whether older messages may be available through the pagination side. */
    suspend fun sync(chatId: String, accountId: String = "", isCurrent: () -> Boolean = { true }): Boolean = db.withCapturedSession(isCurrent) {
        locks.getOrPut(chatId) { Mutex() }.withLock {
            val started = System.nanoTime()
            val chat = db.chats().get(chatId)
            checkAccount(isCurrent)
            // Reads up to KEEP newest stored server messages; byId gives quick lookup of them by
            // id.
            val visible = dao.newestServer(chatId, KEEP)
            val byId = visible.associateBy { it.id }
            val tracked = boundary.ticket(accountId, chatId)
            // A preserved boundary wins; otherwise the newest local createdAt is used, and it is
            // null when nothing is stored.
            val knownBoundary = tracked.boundary ?: visible.maxOfOrNull { it.createdAt }
            trace("snapshot", (System.nanoTime() - started) / 1_000_000, visible.size)
            // Sorted ascending, so first() is the oldest message of the page.
            val fetched = load(chatId, null).sortedBy { it.createdAt }
            require(fetched.all { it.chatId == chatId && it.id.isNotBlank() }) { "Wrong history window" }
            checkAccount(isCurrent)
            trace("latest-http", (System.nanoTime() - started) / 1_000_000, fetched.size)
            val serverIds = fetched.mapTo(HashSet()) { it.id }
            val latestOldest = fetched.firstOrNull()?.createdAt?.toEpochMilli()
            var heldTicket = tracked
            // A gap exists only if the page is full and the known boundary lies before its oldest
            // message; for example, 40 messages starting at 5000 ms with a boundary at 1000 ms
            // open a gap, while a boundary at 6000 ms means the page overlaps local history.
            val actuallyUnproven = fetched.size >= 40 && knownBoundary != null && latestOldest != null && knownBoundary < latestOldest
            if (actuallyUnproven) {
                // The boundary is preserved before the page is written, and the returned ticket is
                // what later completion calls use.
                heldTicket = db.publishCapturedSession {
                    checkAccount(isCurrent)
                    boundary.preserve(accountId, chatId, knownBoundary)
                }
            }
            db.withTransaction {
                LatestMessagesPageSync(this, accountId, chatId, visible, fetched, byId, chat, isCurrent, serverIds, latestOldest)()
                checkAccount(isCurrent)
            }
            trace("latest-db", (System.nanoTime() - started) / 1_000_000, fetched.size)
            checkAccount(isCurrent)
            onLatestCommitted(chatId)
            // With an empty latest page there is nothing to walk; the window is completed only
            // when no boundary was held.
            if (fetched.isEmpty()) {
                if (heldTicket.boundary == null) {
                    db.publishCapturedSession {
                        checkAccount(isCurrent)
                        boundary.complete(accountId, chatId, heldTicket)
                    }
                }
                return@withLock false
            }

            val between = ArrayDeque<ChatMessage>()
            val stillUnproven: Boolean
            if (actuallyUnproven) {
                // Walk older pages until they reach the known boundary, a short or empty page arrives,
                // or the page limit is used up.
                var cursor = fetched.first().createdAt
                var continuous = false
                var pages = 0
                while (pages < MAX_GAP_PAGES) {
                    // Each request asks for messages before the oldest one seen so far.
                    val older = load(chatId, MessagesRepository.iso(cursor)).sortedBy { it.createdAt }
                    require(older.all { it.chatId == chatId && it.id.isNotBlank() }) { "Wrong history range" }
                    checkAccount(isCurrent)
                    if (older.isEmpty()) {
                        continuous = true
                        break
                    }
                    // Throws IllegalStateException if the server returns a page that does not move
                    // the cursor back.
                    check(older.first().createdAt.isBefore(cursor)) { "Non-progressing history cursor" }
                    // Prepending keeps between in ascending order ahead of the later pages.
                    between.addAll(0, older)
                    cursor = older.first().createdAt
                    // The walk ends once it reaches the boundary or gets a short page; for
                    // example, a page starting at 900 ms closes a boundary at 1000 ms.
                    if (cursor.toEpochMilli() <= knownBoundary || older.size < 40) {
                        continuous = true
                        break
                    }
                    pages++
                }
                // If the loop ends because the page limit is used up, the gap stays unproven.
                stillUnproven = !continuous
            } else stillUnproven = false
            trace("history-http", (System.nanoTime() - started) / 1_000_000, between.size)
            if (between.isNotEmpty()) {
                val rows = between + fetched
                val rowIds = rows.mapTo(HashSet()) { it.id }
                // Holds the oldest epoch millis of the combined range.
                val toIso = rows.first().createdAt.toEpochMilli()
                db.withTransaction {
                    reconcileLatestMessages(accountId, chatId, visible, byId, rowIds, between, toIso, heldTicket, chat, stillUnproven, isCurrent)
                    checkAccount(isCurrent)
                    // When the gap is still open, the window is not completed and only the session
                    // is checked again.
                    if (stillUnproven) checkAccount(isCurrent)
                    else boundary.complete(accountId, chatId, heldTicket)
                }
            }
            trace("complete", (System.nanoTime() - started) / 1_000_000, fetched.size + between.size)
            checkAccount(isCurrent)
            if (!stillUnproven) {
                db.publishCapturedSession {
                    checkAccount(isCurrent)
                    boundary.complete(accountId, chatId, heldTicket)
                }
            }
            // A full latest page means older messages may exist on the server.
            fetched.size >= 40
        }
    }

    /** Throws if the captured session or the chat session is no longer current. */
    private fun checkAccount(isCurrent: () -> Boolean) {
        db.checkCapturedSession()
        if (!isCurrent()) throw CancellationException("Chat session changed")
    }

    // Throws if the chat row seen at sync start has been removed or its clearedAt has changed; for
    // example, a row that was absent at start but now exists with a non-null clearedAt also counts
    // as cleared.
    internal suspend fun checkProjection(chatId: String, initialChat: ChatRow?, isCurrent: () -> Boolean) {
        checkAccount(isCurrent)
        val current = db.chats().get(chatId)
        val clearChanged = (initialChat != null && current == null) ||
            initialChat?.clearedAt != current?.clearedAt
        if (clearChanged) throw CancellationException("Chat was cleared or removed during history request")
    }
}
