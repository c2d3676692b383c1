/*
 * Keeps chat messages in Room as the local source that screens observe, and merges server pages
 * and socket events into it. Plain reads go straight to the DAO. Writes and syncs run inside
 * db.withCapturedSession blocks whose guards pin the signed-in user id and a targetVisibility
 * stamp, so work begun for one session stops once either changes. Socket events are collected from
 * init for the repository's whole lifetime and are written only under the same kind of guard.
 * Follow-up effects such as media auto-download, outbox ledger cleanup and arrival notices go
 * through publishCapturedSession rather than running inline.
 */
package ru.garsario.garsario.feature.chats.data

import androidx.compose.runtime.internal.StabilityInferred
import dagger.Lazy
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import retrofit2.HttpException
import ru.garsario.garsario.core.api.RequestSessionEpoch
import ru.garsario.garsario.core.di.ApplicationScope
import ru.garsario.garsario.core.log.Log
import ru.garsario.garsario.core.log.UiPerformance
import ru.garsario.garsario.core.push.TargetVisibility
import ru.garsario.garsario.core.realtime.SocketEvent
import ru.garsario.garsario.core.realtime.SocketService
import ru.garsario.garsario.core.runtime.DiagnosticBuffer
import ru.garsario.garsario.core.storage.db.AppDatabase
import ru.garsario.garsario.core.storage.db.CapturedCommit
import ru.garsario.garsario.core.storage.db.checkCapturedSession
import ru.garsario.garsario.core.storage.db.publishCapturedSession
import ru.garsario.garsario.core.storage.db.withCapturedSession
import ru.garsario.garsario.core.storage.db.withTransaction
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.auth.data.AuthStatus
import ru.garsario.garsario.feature.chats.data.db.MessageRow
import ru.garsario.garsario.feature.chats.data.db.MessagesDao
import ru.garsario.garsario.feature.chats.ui.media.autodownload.MediaAutoDownloader

/**
 * Сообщения чатов: Room как локальный источник, сервер и события сокета
 * сливаются в него.
 */
@Singleton
@StabilityInferred(parameters = 0)
class MessagesRepository @Inject constructor(
    internal val api: ChatsApi,
    internal val db: AppDatabase,
    internal val dao: MessagesDao,
    private val chatList: ChatListRepository,
    private val openChats: OpenChats,
    internal val diagnostics: DiagnosticBuffer,
    internal val targetVisibility: TargetVisibility,
    // Источник событий реального времени; собирается в init.
    socket: SocketService,
    internal val auth: Lazy<AuthRepository>,
    @ApplicationScope private val scope: CoroutineScope,
    internal val autoMedia: Lazy<MediaAutoDownloader>? = null
) {
    /**
     * With replay 0 and 32 extra slots, tryEmit does not suspend; if subscribers lag and the
     * buffer is full, tryEmit returns false and that arrival is lost.
     */
    private val arrivals = MutableSharedFlow<CommittedChatArrival>(extraBufferCapacity = 32)

    /**
     * Read-only view of arrivals; only this class can emit.
     */
    internal val committedArrivals: SharedFlow<CommittedChatArrival> = arrivals.asSharedFlow()

    /** Новейшие `limit` сообщений чата из Room. */
    fun feed(chatId: String, limit: Int): Flow<List<ChatMessage>> =
        dao.observeNewest(chatId, limit).map { rows -> rows.map { it.toModel() } }

    suspend fun count(chatId: String): Int = dao.count(chatId)
    /**
     * Null when Room has no row with this id.
     */
    suspend fun get(id: String): ChatMessage? = dao.get(id)?.toModel()

    companion object {
        const val PAGE_SIZE = 40
        private const val TAG = "XionMessages"
        // Formats in UTC with milliseconds and a literal Z, so Instant.EPOCH becomes
        // 1970-01-01T00:00:00.000Z.
        private val ISO: DateTimeFormatter =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
        fun iso(t: Instant): String = ISO.format(t)

        // True only while the same user id is signed in and the visibility stamp is unchanged.
        // When an epoch was captured, the database's current session epoch must also equal it;
        // null transactionTokens then counts as a mismatch, because null != epoch.
        internal fun onNewMessageCurrent(repository: MessagesRepository, account: String, visibility: Long, epoch: Long?): Boolean {
            if (repository.auth.get().state.value.user?.id == account && repository.targetVisibility.stamp() == visibility) {
                if (epoch != null && repository.db.transactionTokens?.sessionEpoch != epoch) return false
                return true
            }
            return false
        }
    }

    /**
     * The load lambda tags each page request with the captured commit's epoch when one exists and
     * returns the page oldest first. Once the newest window is stored, onLatestCommitted reads up
     * to 20 newest server rows and defers auto-download of their media.
     */
    internal val latestSync = LatestMessagesSync(
        db = db,
        dao = dao,
        load = { chatId, before ->
            api.messages(
                chatId,
                before,
                session = CapturedCommit.current.get()?.let { RequestSessionEpoch(it.epoch) }
            ).parsedAscending()
        },
        onLatestCommitted = { chatId ->
            val recentServerRows = dao.newestServer(chatId, 20)
                .map { it.toModel() }
            // Автозагрузка медиа стартует только после фиксации транзакции.
            db.publishCapturedSession {
                // autoMedia is nullable and lazy; with no downloader this step does nothing.
                autoMedia?.get()?.recent(recentServerRows, true)
            }
        }
    )

    /**
     * UNDISPATCHED runs the coroutine at once in the constructing thread until its first
     * suspension, so collection begins before the dispatcher would schedule it.
     */
    init {
        // События сокета разбираются всё время жизни репозитория.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            socket.events.collect { onEvent(it) }
        }
    }

    /**
     * Emits Unit whenever Room invalidates the messages or chats tables, so callers can re-run
     * quoteSource.
     */
    internal fun quoteInvalidations(): Flow<Unit> =
        db.invalidationTracker.createFlow("messages", "chats").map { }

    /** Цитируемое сообщение, если оно из этого чата и не скрыто очисткой истории. */
    internal suspend fun quoteSource(chatId: String, id: String): ChatMessage? {
        val row = dao.get(id) ?: return null
        val chat = db.chats().get(chatId) ?: return null
        val clearedAt = chat.clearedAt
        // Rows from another chat are rejected, and so are rows not strictly newer than clearedAt.
        // Example: clearedAt 1000 and createdAt 1000 gives null, matching the <= cutoff in
        // onNewMessage.
        return row.takeIf { it.chatId == chatId && (clearedAt == null || it.createdAt > clearedAt) }
            ?.toModel()
    }

    /**
     * False when nobody is signed in. Otherwise it syncs, then reports whether latestSync holds a
     * complete newest window for this user id, all under the caller's current check.
     */
    internal suspend fun preloadLatest(chatId: String, current: () -> Boolean): Boolean =
        db.withCapturedSession(current) {
        val generation = auth.get().state.value.user?.id
            ?: return@withCapturedSession false
        syncLatest(chatId)
        latestSync.hasCompleteWindow(chatId, generation)
    }
    /**
     * The same completeness check without syncing; false when signed out.
     */
    internal fun hasCompleteWindow(chatId: String): Boolean {
        val generation = auth.get().state.value.user?.id ?: return false
        return latestSync.hasCompleteWindow(chatId, generation)
    }

    /** Синхронизирует новейшее окно сообщений чата в рамках текущей сессии аккаунта. */
    suspend fun syncLatest(chatId: String): Boolean = db.withCapturedSession {
        val generation = auth.get().state.value.user?.id
            ?: throw CancellationException("No chat session")
        val stamp = targetVisibility.stamp()
        val isCurrent = {
            auth.get().state.value.user?.id == generation &&
                targetVisibility.stamp() == stamp
        }
        // Up to 20 newest server rows are read before the guarded block and handed to the action
        // along with the guard.
        val recentServerRows = dao.newestServer(chatId, 20).map { it.toModel() }
        db.withCapturedSession(isCurrent) {
            MessagesRepositorySyncLatestAction(this@MessagesRepository, generation, recentServerRows, chatId, isCurrent)()
        }
    }

    /** Более старая история по keyset-курсору. */
    suspend fun loadOlder(chatId: String): OlderResult = db.withCapturedSession {
        val generation = auth.get().state.value.user?.id
            ?: throw CancellationException("No chat session")
        val stamp = targetVisibility.stamp()
        db.withCapturedSession({
            auth.get().state.value.user?.id == generation &&
                targetVisibility.stamp() == stamp
        }) {
        loadOlderPage(chatId)
        }
    }

    /** Сброс непрочитанного серверу (best-effort, не валит флоу). */
    suspend fun markRead(chatId: String) {
        // Cancellation is rethrown; any other failure is swallowed, so read state on the server
        // may stay stale.
        try{capturedMessageWrite{ chatList.markRead(chatId) }}catch(c:CancellationException){throw c}catch (e: Exception) {}
    }

    suspend fun readState(chatId: String): ChatReadState? = try {
        // Any exception gives null.
        ChatReadState.fromJson(api.readState(chatId))
    } catch (e: Exception) { null }

    /** 404 означает, что сведений нет: возвращаем null, прочие HTTP-ошибки пробрасываем. */
    suspend fun messageInfo(chatId: String, messageId: String): MessageInfo? = try {
        MessageInfo.fromJson(api.messageInfo(chatId, messageId))
    } catch (e: HttpException) {
        if (e.code() == 404) null else throw e
    }

    /**
     * The visibility invalidation is deferred via publishCapturedSession rather than run at once.
     * The stamp capturedMessageWrite reads at its start therefore stays valid for this write.
     */
    suspend fun edit(chatId: String, messageId: String, text: String): ChatMessage? =
        db.withCapturedSession {
        db.publishCapturedSession { targetVisibility.invalidate() }
        capturedMessageWrite { sessionEpoch -> edit(sessionEpoch, chatId, messageId, text) }
    }

    suspend fun delete(chatId: String, messageId: String): Unit = db.withCapturedSession {
        db.publishCapturedSession { targetVisibility.invalidate() }
        val generation = auth.get().state.value.user?.id
            ?: throw CancellationException("No chat session")
        // The stamp lives in a mutable holder rather than a val, because the guard reads element
        // on every check. That lets deleteMessageApi replace it after its own invalidate.
        val stamp = Ref.LongRef().apply { element = targetVisibility.stamp() }
        db.withCapturedSession({
                auth.get().state.value.user?.id == generation &&
                    targetVisibility.stamp() == stamp.element
            }) {
        // Собственная инвалидация не должна отменить продолжение этой записи: deleteMessageApi
        // stores the stamp taken after its own invalidate, and the guard reads it.
        deleteMessageApi(chatId, messageId, stamp)
        }
    }

    /**
     * Sends the emoji, then replaces the local reactions with the server's full reactions map from
     * the response.
     */
    suspend fun react(chatId: String, messageId: String, emoji: String) {
        capturedMessageWrite { session ->
            val res = api.react(chatId, messageId, buildJsonObject { put("emoji", emoji) }, session)
            // Confirms the captured session is still current after the network round trip, before
            // Room is touched.
            db.checkCapturedSession()
            val reactions = ChatMessage.parseReactions(res["reactions"])
            db.withTransaction { MessagesRepositoryReactAction(this@MessagesRepository, messageId, chatId, reactions)() }
        }
    }

    /** Запись от имени текущего аутентифицированного аккаунта; отменяется при смене сессии. */
    internal suspend fun <R> capturedMessageWrite(block: suspend (RequestSessionEpoch) -> R): R =
        db.withCapturedSession {
        val owner = auth.get().state.value.user?.id
            ?: throw CancellationException("No chat session")
        val visibility = targetVisibility.stamp()
        db.withCapturedSession({
            auth.get().state.value.status == AuthStatus.Authenticated &&
                auth.get().state.value.user?.id == owner &&
                targetVisibility.stamp() == visibility
        }) {
            block(RequestSessionEpoch(checkNotNull(CapturedCommit.current.get()).epoch))
        }
    }

    suspend fun markListened(
        chatId: String,
        messageId: String,
        userId: String,
        isCurrentAccount: () -> Boolean
    ): Boolean {
        // Both checks run before any network call. The signed-in id must also equal the listener's
        // userId.
        if (!isCurrentAccount()) return false
        if (auth.get().state.value.user?.id != userId) return false
        // Returns false on any failure other than cancellation, which is rethrown.
        return try {
            capturedMessageWrite { session ->
                db.withCapturedSession(isCurrentAccount) {
                    markListenedSuspend(chatId, messageId, session, userId, isCurrentAccount)
                }
            }
        } catch (c: CancellationException) {
            throw c
        } catch (e: Exception) {
            false
        }
    }

    internal suspend fun setAttachments(messageId: String, attachments: List<Attachment>) {
        // Does nothing if the row is gone. The uploaded flag is carried over, and
        // retainImmediateMedia merges in media from the current model.
        val row = dao.get(messageId) ?: return
        val current = row.toModel()
        dao.upsert(MessageRow.from(retainImmediateMedia(current.copy(attachments = attachments), current), uploaded = row.uploaded()))
    }
    internal suspend fun setReactions(messageId: String, reactions: Map<String, List<String>>) {
        // Replaces the whole reactions map and keeps the uploaded flag; missing rows are ignored.
        val row = dao.get(messageId) ?: return
        dao.upsert(MessageRow.from(row.toModel().copy(reactions = reactions), uploaded = row.uploaded()))
    }

    internal suspend fun onEvent(e: SocketEvent) {
        // Отмена пробрасывается, только если отменена сама корутина; ошибки разбора лишь логируются.
        try { adoptSocketEvent(e) }
        catch (c: CancellationException) { currentCoroutineContext().ensureActive() }
        catch (x: Exception) {
            // Only the exception class name is logged, not its message.
            Log.w(TAG, "событие ${e.name} не разобрано: ${x.javaClass.simpleName}")
        }
    }

    internal suspend fun adoptSocketEvent(e: SocketEvent) {
        // Events whose data is not an object or lacks chatId are dropped before the name filter.
        val data = e.data as? JsonObject ?: return
        val chatId = data.str("chatId") ?: return
        if (e.name !in setOf(
                "message:new",
                "message:deleted",
                "message:edited",
                "message:reaction",
                "message:listened"
            )
        ) return
        // Tokens are read once when the event is handled. When they are null, every event passes
        // the guard. Otherwise the event's originEpoch must equal their session epoch, and
        // accessToken() must be non-null on each check.
        val tokens = db.transactionTokens
        // Событие принимается только от текущей сессии с действующим токеном.
        db.withCapturedSession({
            if (tokens != null) {
                e.originEpoch != null && tokens.sessionEpoch == e.originEpoch &&
                    tokens.accessToken() != null
            } else {
                true
            }
        }) {
            adoptSocketEventWrite(e, chatId, data)
        }
    }

    /** Новое сообщение из сокета. Собственное сообщение заменяет pending-строку
     *  с тем же clientId; последствия публикуются после фиксации транзакции. */
    internal suspend fun onNewMessage(chatId: String, data: JsonObject) {
        // Returns silently when nobody is signed in, createdAt does not parse, deletedAt is set to
        // a non-null value, or the parsed message is local, lacks an id or sender, or belongs to
        // another chat.
        val generation = auth.get().state.value.user?.id ?: return
        val epoch = CapturedCommit.current.get()?.epoch
        val stamp = targetVisibility.stamp()
        val time = parseServerTime(data["createdAt"]) ?: return
        if (data["deletedAt"] != null && data["deletedAt"] !is JsonNull) return
        val message = ChatMessage.fromJson(data)
        val clientId = data.str("clientId")
        if (message.chatId != chatId || message.id.isBlank() || message.isLocal ||
            message.senderId.isBlank()
        ) return
        UiPerformance.socketArrival(message.id)

        var adopted: MessageRow? = null
        var acceptedMessage: ChatMessage? = null
        var acceptedChat: ChatSummary? = null
        val initialChat = db.chats().get(chatId)
        // For a chat missing from Room and not open, only the user's own message is accepted, and
        // only if its clientId points at a pending row in this chat from this user.
        if (initialChat == null && !openChats.isOpen(chatId)) {
            if (message.senderId != generation) return
            val tempId = clientId ?: return
            val pending = dao.get(tempId)
            if (pending == null || !pending.pending || pending.chatId != chatId ||
                pending.senderId != generation
            ) return
        }

        // Rechecked by storeOpenArrival and again by each arrival consumer through
        // CommittedChatArrival.
        fun current(): Boolean = onNewMessageCurrent(this, generation, stamp, epoch)

        latestSync.storeOpenArrival(chatId, generation, ::current) {
            val chat = db.chats().get(chatId)
            // The chat existed when the event arrived but was deleted since, so the message is
            // dropped.
            if (initialChat != null && chat == null) return@storeOpenArrival
            if (chat?.peerBlocked == true) return@storeOpenArrival
            // Сообщения не позже момента очистки чата не показываются.
            val clearedAt = chat?.clearedAt
            if (clearedAt != null && time.toEpochMilli() <= clearedAt) return@storeOpenArrival
            val pending = clientId
                ?.takeIf { message.senderId == generation }
                ?.let { dao.get(it) }
                ?.takeIf { it.pending && it.chatId == chatId && it.senderId == generation }
            val cached = dao.get(message.id)
            // An existing row with this id in another chat, from another sender, or still pending
            // blocks the write.
            if (cached != null && (cached.chatId != chatId || cached.senderId != message.senderId ||
                    cached.pending)
            ) return@storeOpenArrival
            if (chat == null && pending == null && !openChats.isOpen(chatId)) {
                return@storeOpenArrival
            }
            if (pending != null) {
                // The pending row is deleted before the duplicate check below, so a repeated
                // delivery still removes it.
                dao.delete(pending.id)
                adopted = pending
            }
            // The row is already stored; rewriting it would change nothing.
            if (cached != null) return@storeOpenArrival
            // Media already held by the pending row is merged into the stored copy.
            val stored = retainImmediateMedia(message, pending?.toModel())
            dao.upsert(MessageRow.from(stored))
            acceptedMessage = stored
            if (chat == null) return@storeOpenArrival
            val accepted = chat.withArrival(stored, data)
            // The chat row is written only if the arrival changed it.
            if (accepted != chat) db.chats().insertAll(listOf(accepted))
            val lastAt = chat.lastAt
            // An arrival is announced only if it is not older than the chat's last message.
            // Example: lastAt 5000 and time 4000 stores the message but emits nothing.
            if (lastAt == null || time.toEpochMilli() >= lastAt) acceptedChat = accepted.toModel()
        }
        db.publishCapturedSession {
            // Clears the replaced pending row's entry from the outbox failure ledger, keyed by
            // sender and temporary id.
            adopted?.let { OutboxFailures.ledger.forget(it.senderId, it.id) }
            acceptedMessage?.let { autoMedia?.get()?.recent(listOf(it), true) }
            acceptedChat?.let { arrivals.tryEmit(CommittedChatArrival(data, it) { current() }) }
        }
    }

    suspend fun clear() {
        // Invalidating first makes guards that captured the old stamp fail, so running writes stop
        // before the table is emptied.
        targetVisibility.invalidate()
        dao.clear()
    }

    /** Разбирает страницу сервера, пропуская нечитаемые записи, по возрастанию времени. */
    internal fun List<JsonObject>.parsedAscending(): List<ChatMessage> =
        mapNotNull { runCatching { ChatMessage.fromJson(it) }.getOrNull() }
            .sortedBy { it.createdAt }
}
