package ru.garsario.garsario.feature.chats.data

import ru.garsario.garsario.core.platform.AppDirs
import ru.garsario.garsario.core.storage.db.AppDatabase
import ru.garsario.garsario.core.storage.db.withTransaction
import ru.garsario.garsario.feature.auth.data.SessionCleanup
import ru.garsario.garsario.feature.auth.data.SessionHooks
import ru.garsario.garsario.feature.chats.data.db.MessagesDao
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The single chat outbox. Its local state (failure ledger, sync-gap prefs,
 * forward ids, stored messages, chat list and outbox files) is wiped together
 * with the user's data.
 */
@Singleton
class ChatOutbox @Inject constructor(
    private val db: AppDatabase,
    private val dao: MessagesDao,
    private val chatList: ChatListRepository,
    private val files: OutboxFiles,
    private val progress: UploadProgress,
    /** Forward id mapping; cleared when the user's data is wiped. */
    private val forwardIds: ConcurrentHashMap<String, String>,
) : SessionHooks {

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
}
