package ru.garsario.garsario.feature.chats.data

import dagger.Lazy
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.delay
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import ru.garsario.garsario.core.api.TokenStorage
import ru.garsario.garsario.core.di.ApplicationScope
import ru.garsario.garsario.core.realtime.SocketEvent
import ru.garsario.garsario.core.realtime.SocketService
import ru.garsario.garsario.core.runtime.ResumableUploader
import ru.garsario.garsario.core.storage.db.AppDatabase
import ru.garsario.garsario.core.storage.db.withCapturedSession084
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.auth.data.AuthStatus
import ru.garsario.garsario.feature.auth.data.SessionHooks
import ru.garsario.garsario.feature.chats.data.db.MessagesDao

/**
 * Очередь исходящих сообщений чата: сообщение сначала сохраняется локально как `pending`,
 * затем очередь досылает его через [drain].
 */
@Singleton
class ChatOutbox @Inject constructor(
    private val api: ChatsApi,
    private val db: AppDatabase,
    private val dao: MessagesDao,
    private val chatList: ChatListRepository,
    private val files: OutboxFiles,
    private val progress: UploadProgress,
    private val sentMedia: SentMediaCache,
    private val resumable: ResumableUploader,
    private val auth: Lazy<AuthRepository>,
    socket: SocketService,
    @ApplicationScope private val scope: CoroutineScope,
    private val tokens: TokenStorage,
) : SessionHooks {

    // Per-chat mutex.
    private val chatLocks = ConcurrentHashMap<String, Mutex>()

    private val draining = AtomicBoolean(false)

    // Время последнего слива очереди.
    @Volatile private var lastDrainAt = 0L

    private val forwardIds = ConcurrentHashMap<String, String>()

    init {
        // `socket:ready` → дёргаем слив, доставляя оставшиеся pending.
        scope.launch { socket.events.collect { ev -> if (ev is SocketEvent.Ready) kick() } }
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
    private fun sendingSession(): SendingSession = synchronized(tokens) {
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
    private fun guard(session: SendingSession) {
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
            withCapturedSession084(db, {
                guard(session)
                // Compares against the stamp taken when the text was prepared.
                chatList.messageVisibilityStamp() == visibility
            }) {
                dao.upsertAll(listOf(pendingText(chatId, clientId, text, replyTo)), chatId)
                chatList.updateLastFromSend(
                    chatId, lastMessagePreview = "Вы: $text", lastMessageSortKey = nowSortKey(),
                )
                clientId
            }
        }
    }

    companion object {
        private const val TAG = "XionOutbox"
        private const val DRAIN_GAP_MS = 5_000L
        const val LOST_FILE_TEXT =
            "Файл не дождался отправки — он больше недоступен на компьютере. Запишите или выберите, пожалуйста, ещё раз."
    }
}
