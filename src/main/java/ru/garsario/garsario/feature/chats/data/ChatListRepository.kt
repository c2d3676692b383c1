/*
 * Keeps the chat list as a Room cache that is refreshed from the server, and publishes it as a
 * flow that merges cached rows, contact names and the summaries from the last successful refresh.
 * Refresh requests from socket events and user actions go into one shared flow, which is debounced
 * and drained by a single collector. Every refresh and mutation is tied to the session epoch read
 * from TokenStorage, and results are published only while that epoch and an access token still
 * hold. In-memory maps for read tracking, summary ids and boundaries live beside the database, and
 * both clear overloads reset them together.
 */
package ru.garsario.garsario.feature.chats.data

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.garsario.garsario.core.api.RequestSessionEpoch
import ru.garsario.garsario.core.api.TokenStorage
import ru.garsario.garsario.core.di.ApplicationScope
import ru.garsario.garsario.core.log.Log
import ru.garsario.garsario.core.log.UiPerformance
import ru.garsario.garsario.core.push.TargetVisibility
import ru.garsario.garsario.core.realtime.SocketEvent
import ru.garsario.garsario.core.realtime.SocketService
import ru.garsario.garsario.core.storage.db.AppDatabase
import ru.garsario.garsario.core.storage.db.checkCapturedSession
import ru.garsario.garsario.core.storage.db.publishCapturedSession
import ru.garsario.garsario.core.storage.db.withCapturedSession
import ru.garsario.garsario.core.storage.db.withTransaction
import ru.garsario.garsario.feature.auth.data.SessionCleanup
import kotlin.jvm.internal.Ref
import ru.garsario.garsario.feature.chats.data.db.ChatsDao
import ru.garsario.garsario.feature.chats.data.db.FavoriteChatRow
import ru.garsario.garsario.feature.chats.data.db.MessagesDao
import ru.garsario.garsario.feature.contacts.data.ContactNames

/**
 * Список чатов — кэш в [ChatsDao] (Room), обновляемый с сервера.
 *
 * Поток [chats] собирается из строк Room, имён контактов и последних
 * серверных сводок, полученных при обновлении.
 */
@Singleton
class ChatListRepository @Inject constructor(
    internal val api: ChatsApi,
    internal val dao: ChatsDao,
    internal val messagesDao: MessagesDao,
    private val contactNames: ContactNames,
    internal val targetVisibility: TargetVisibility,
    socket: SocketService,
    @ApplicationScope private val scope: CoroutineScope,
    internal val tokens: TokenStorage,
    internal val db: AppDatabase,
) {
    /**
     * Chat id to the summary parsed on the last successful refresh. It is replaced as a whole in
     * refreshLocked and emptied by clear, so chats missing from a response lose their entry.
     */
    private val transportSummaries = MutableStateFlow<Map<String, ChatSummary>>(emptyMap())

    /**
     * Emits again whenever the cached rows, the contact name overlay or the transport summaries
     * change, and each emission is rebuilt from all three.
     */
    val chats: Flow<List<ChatSummary>> = combine(
        dao.observeAll(),
        contactNames.names,
        transportSummaries,
    ) { rows, overlay, transport ->
        buildChatSummaries(rows, overlay, transport)
    }

    /**
     * Set true at cold start when the cache already has rows, or when a refresh publishes. Both
     * clear overloads reset it to false.
     */
    private val _loaded = MutableStateFlow(false)
    val loaded: StateFlow<Boolean> = _loaded.asStateFlow()

    /**
     * Collected eagerly in the application scope, so it holds an empty list until the combined
     * flow first emits. chat() reads from it.
     */
    val current: StateFlow<List<ChatSummary>> = chats.stateIn(scope, SharingStarted.Eagerly, emptyList())

    /**
     * refreshLocked snapshots readRevisions under this lock and holds it again while it writes and
     * publishes refresh results.
     */
    internal val readLock = Mutex()
    internal val readRevisions = ConcurrentHashMap<String, Long>()
    internal val manualIntents = ConcurrentHashMap<String, Long>()
    internal val pendingManual = ConcurrentHashMap<String, Long>()
    /**
     * Chat id to the last message id from the most recent refresh. boundary() adds it to the
     * server ids it collects.
     */
    private val summaryIds = ConcurrentHashMap<String, String>()
    internal val readBoundaries = ConcurrentHashMap<String, ReadBoundary>()
    /**
     * No-op until installCacheInvalidation is called; invalidations before that are lost.
     */
    @Volatile private var invalidateCaches: (String) -> Unit = {}
    /**
     * The cut-off time is the earlier of the cached chat's lastAt and the newest stored server
     * message time. For example, lastAt 1000 and newest 1200 give 1000, so ids from 1000 on are
     * taken. If both are null, only the summary id, if any, is used.
     */
    internal suspend fun boundary(chatId: String): ReadBoundary {
        val chat = dao.get(chatId)?.toModel()
        val newest = messagesDao.newestServerAt(chatId)
        val after = listOfNotNull(chat?.lastAt?.toEpochMilli(), newest).minOrNull()
        val ids = after?.let { messagesDao.serverIdsFrom(chatId, it).toSet() }.orEmpty() +
            listOfNotNull(summaryIds[chatId])
        return ReadBoundary.of(chat, ids)
    }
    /**
     * Replaces the callback that refresh, clearChat, deleteChat and member-update adoption call
     * with a chat id. The field is volatile, so the new value is seen on other threads.
     */
    internal fun installCacheInvalidation(callback: (String) -> Unit) { invalidateCaches = callback }
    internal fun messageVisibilityStamp(): Long = targetVisibility.stamp()
    private val refreshLock = Mutex()
    /**
     * There is no replay and the buffer holds one extra value. A tryEmit while a request is
     * already buffered therefore adds nothing new, and a burst of requests still ends in a single
     * refresh after the debounce.
     */
    private val refreshRequests = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val favorites: Flow<Set<String>> = ChatListRepositorySpecialMapFlow(dao.observeFavorites())

    init {
        // Холодный старт: если в кэше уже есть чаты, список считается загруженным.
        scope.launch {
            val cacheStarted = System.nanoTime()
            val rows = dao.all()
            // An empty cache leaves loaded false until a refresh completes.
            if (rows.isNotEmpty()) _loaded.value = true
            UiPerformance.stage("chat-list-cache", cacheStarted)
        }

        // Реакция на события сокета.
        scope.launch {
            ChatSocketEventsCollection(socket, this@ChatListRepository).collect()
        }

        // Серия запросов на обновление схлопывается в один refresh.
        scope.launch {
            // A request triggers a refresh only after 400 ms pass with no newer request.
            refreshRequests
                .debounce(REFRESH_DEBOUNCE_MS)
                .collect(ChatListRefreshCollector(this@ChatListRepository))
        }
    }

    suspend fun updateAvatar(chatId: String, url: String) {
        // The avatar write holds refreshLock, so it never interleaves with a refresh writing rows.
        // The DAO call returns a step that runs inside the transaction.
        action { refreshLock.withLock { db.withTransaction { dao.setAvatarAction(chatId, url)() } } }
    }

    internal fun needsTickRefresh(prev: ChatSummary?): Boolean = tickMayChange(prev)
    /**
     * An event counts only when its originEpoch equals the current session epoch and an access
     * token exists. A null originEpoch always fails the check.
     */
    private fun socketCurrent(event: SocketEvent): Boolean = synchronized(tokens) {
        event.originEpoch?.equals(tokens.sessionEpoch) == true && tokens.accessToken() != null
    }
    internal fun publishSocketRefresh(event: SocketEvent, invalidateVisibility: Boolean = false) =
        synchronized(tokens) {
            if (socketCurrent(event)) {
                if (invalidateVisibility) targetVisibility.invalidate()
                refreshRequests.tryEmit(Unit)
            }
        }
    /**
     * Returns false for other event names or data that memberUpdate cannot parse. Otherwise,
     * inside the captured session, it invalidates visibility, applies a history clear when
     * clearedAt is present, and queues a refresh.
     */
    internal suspend fun adoptMemberSocketEvent(event: SocketEvent): Boolean {
        if (event.name != EVENT_MEMBER_UPDATED) return false
        val (chatId, clearedAt) = memberUpdate(event.data) ?: return false
        return try {
            db.withCapturedSession({ socketCurrent(event) }) {
                db.publishCapturedSession { targetVisibility.invalidate() }
                if (clearedAt != null) {
                    db.withTransaction { MemberClearAdoption(this@ChatListRepository, chatId, clearedAt)() }
                    db.publishCapturedSession { invalidateCaches(chatId) }
                }
                db.publishCapturedSession { refreshRequests.tryEmit(Unit) }
                true
            }
        } catch (_: CancellationException) {
            currentCoroutineContext().ensureActive()
            false
        }
    }
    companion object {
        const val EVENT_MEMBER_UPDATED = "chat:member-updated"
        const val EVENT_BLOCK_UPDATED = "user:block-updated"
        private const val TAG = "XionChats"
        private const val REFRESH_DEBOUNCE_MS = 400L
    }

    /**
     * Unlike publishSocketRefresh, this emits without any session check.
     */
    fun requestRefresh() { refreshRequests.tryEmit(Unit) }

    /**
     * Обновляет список чатов с сервера. Возвращает false, если запрос не удался.
     */
    suspend fun refresh(current: () -> Boolean = { true }): Boolean {
        // The epoch is read before waiting for refreshLock, so a session change during the wait
        // makes refreshLocked throw.
        val epoch = synchronized(tokens) { tokens.sessionEpoch }
        return refreshLock.withLock {
            // A CancellationException, including one from refreshCheckCurrent, propagates rather
            // than becoming false.
            try { refreshLocked(epoch, current); true }
            catch (err: CancellationException) { throw err }
            catch (err: Exception) {
                // For a failure other than cancellation, this throws a cancellation if the session
                // changed meanwhile. Only a still-current failure is logged and returns false.
                refreshCheckCurrent(epoch, current)
                Log.i(TAG, "список чатов не обновился: ${err.javaClass.simpleName}"); false
            }
        }
    }

    private suspend fun refreshLocked(epoch: Long, current: () -> Boolean) {
        val pageStarted = System.nanoTime()
        currentCoroutineContext().ensureActive(); refreshCheckCurrent(epoch, current)
        // The read revisions are snapshotted before the network call and passed, with the
        // pre-refresh tails, to RefreshInvalidatedChats.
        val revisions = readLock.withLock { readRevisions.toMap() }
        val preRows = dao.all(); val preTails = preRows.associate { it.id to it.lastAt }
        val raw = api.myChats(RequestSessionEpoch(epoch))
        // Entries that fail to parse are dropped silently, but serverTails below still reads them
        // from the raw JSON.
        val chats = raw.mapNotNull { runCatching { ChatSummary.fromJson(it) }.getOrNull() }
        // Chat id to the id of its lastMessage. Entries with no id or no lastMessage id are
        // skipped.
        val serverTails = raw.mapNotNull { obj ->
            val key = (obj["id"] as? kotlinx.serialization.json.JsonPrimitive)?.content ?: return@mapNotNull null
            val last = obj["lastMessage"] as? kotlinx.serialization.json.JsonObject
            val tail = (last?.get("id") as? kotlinx.serialization.json.JsonPrimitive)?.content
            tail?.let { key to it }
        }.toMap()
        // The session is checked again after the network call, before sender names are looked up.
        refreshCheckCurrent(epoch, current)
        // Подставляем имена отправителей последних сообщений.
        val enriched = withSenderNames(chats)
        readLock.withLock {
            // Writes happen only if the captured epoch, an access token and the caller's current()
            // all still hold.
            db.withCapturedSession({
                tokens.sessionEpoch == epoch && tokens.accessToken() != null && current()
            }) {
                // Starts empty and is filled by RefreshInvalidatedChats. The publish step below
                // reads it for summaryIds and transportSummaries.
                val adjusted = Ref.ObjectRef<List<ChatSummary>>().apply { element = emptyList() }
                // Returns the ids of chats whose caches must be invalidated once the session is
                // published.
                val cleared = db.withTransaction { RefreshInvalidatedChats(this@ChatListRepository, adjusted, enriched, preTails, serverTails, revisions)() }
                db.publishCapturedSession {
                    cleared.forEach { invalidateCaches(it) }
                    // summaryIds is rebuilt from scratch, so chats missing from this response
                    // lose their summary id.
                    summaryIds.clear(); adjusted.element.forEach { chat -> chat.lastMessageId?.let { summaryIds[chat.id] = it } }
                    transportSummaries.value = adjusted.element.associateBy { it.id }
                    _loaded.value = true
                }
            }
        }
        UiPerformance.stage("chat-list-refreshed", pageStarted)
    }

    /**
     * Для недиалоговых чатов подставляет имя отправителя последнего сообщения,
     * взятое из [ChatsDao.senderName]. Диалоги и чаты без отправителя остаются как есть.
     */
    private suspend fun withSenderNames(chats: List<ChatSummary>): List<ChatSummary> {
        // Один запрос на уникальный senderId.
        val cache = HashMap<String, String?>()
        // The cache also stores null results, so a sender with no name is queried only once. Three
        // group chats from one sender cost one senderName call.
        return chats.map { c ->
            val sender = c.lastSenderId
            if (c.isDirect || sender.isNullOrEmpty()) return@map c
            val name = cache.getOrPut(sender) {
                // A lookup error is treated as no name, and a blank name leaves the chat
                // unchanged.
                runCatching { dao.senderName(sender)?.trim() }.getOrNull()
            }?.takeIf { it.isNotEmpty() } ?: return@map c
            c.copy(lastSenderName = name)
        }
    }

    suspend fun setFavorite(chatIds: Collection<String>, favorite: Boolean) {
        // An empty collection returns before any session capture or transaction.
        if (chatIds.isEmpty()) return
        val ids = chatIds.toList()
        action { db.withTransaction { if (favorite) dao.addFavorites(ids.map(::FavoriteChatRow)) else dao.removeFavorites(ids) } }
    }

    /**
     * Помечает чат прочитанным, пока [isCurrent] подтверждает актуальность запроса.
     */
    suspend fun markRead(
        chatId: String,
        isCurrent: () -> Boolean = { true },
    ): Unit = action { s ->
        db.withCapturedSession(isCurrent) {
            // markReadLocked runs only while isCurrent, checked by the captured session, still
            // holds.
            markReadLocked(chatId, s, isCurrent)
        }
    }

    suspend fun setArchived(chatId: String, archived: Boolean) {
        action { s ->
        val before = db.withTransaction { LoadChatBeforeArchive(this@ChatListRepository, chatId, archived)() }
        try { api.archive(chatId, buildJsonObject { put("archived", archived) }, s) }
        catch (e: CancellationException) { throw e }
        catch (e: Exception) { db.checkCapturedSession(); if (before != null) db.withTransaction { ArchiveChatAction(this@ChatListRepository, chatId, before)() }; throw e }
        db.publishCapturedSession { requestRefresh() }
        }
    }

    suspend fun setMarkedUnread(chatId: String, unread: Boolean): Unit = action { s -> setMarkedUnreadSession(this@ChatListRepository, chatId, unread, s) }

    /** Удалить всю историю чата. */
    suspend fun clearChat(chatId: String): Unit = action(invalidate = true) { s ->
        val res = api.clearChat(chatId, s)
        // If the response has no parsable clearedAt, the local clock is used as the clear time.
        val at = (res["clearedAt"]).parseServerTime()?.toEpochMilli() ?: System.currentTimeMillis()
        db.withTransaction { clearChatHistory(this@ChatListRepository, chatId, at) }
        db.publishCapturedSession { invalidateCaches(chatId); requestRefresh() }
    }

    /**
     * Скрыть чат на сервере и удалить из локального кэша.
     */
    suspend fun deleteChat(chatId: String): Unit = action(invalidate = true) { s ->
        api.hideChat(chatId, s)
        db.withTransaction { deleteChatData(this@ChatListRepository, chatId) }
        db.publishCapturedSession { invalidateCaches(chatId); requestRefresh() }
    }

    /** Заблокировать или разблокировать пользователя. */
    suspend fun setBlocked(peerId: String, blocked: Boolean): Unit = action(invalidate = true) { setBlockedSession(blocked, this@ChatListRepository, peerId, it) }

    /**
     * Runs block inside a captured session and hands it the request epoch. The invalidate flag is
     * passed on to CapturedSessionAction.
     */
    private suspend fun <R> action(
        invalidate: Boolean = false,
        block: suspend (RequestSessionEpoch) -> R,
    ): R = db.withCapturedSession { CapturedSessionAction(invalidate, this@ChatListRepository, block)() }

    /** Drops what is kept locally for a channel row that was left: its chat row, messages and favorite mark. */
    suspend fun purgeChannelData(chatId: String): Unit = db.withTransaction {
        deleteChatData(this, chatId)
        dao.removeFavorites(listOf(chatId))
    }

    /** Текущий ChatSummary по id из уже загруженного списка. Может вернуть null,
     *  если чата в списке нет. */
    fun chat(chatId: String): ChatSummary? = current.value.firstOrNull { it.id == chatId }

    /** Реактивный поток изменений одного чата из БД. */
    fun observeChat(chatId: String): Flow<ChatSummary?> =
        dao.observe(chatId).map { it?.toModel() }

    /** Закрепить/открепить чат: сначала сервер, затем БД. */
    suspend fun setPinned(chatId: String, pinned: Boolean): Unit = action { s ->
        api.pin(chatId, buildJsonObject { put("pinned", pinned) }, s)
        db.withTransaction { dao.setPinned(chatId, pinned) }
        db.publishCapturedSession { requestRefresh() }
    }

    /** Отключить/включить уведомления: сначала сервер, затем БД. */
    suspend fun setMuted(chatId: String, muted: Boolean): Unit = action { s ->
        api.mute(chatId, buildJsonObject { put("muted", muted) }, s)
        db.withTransaction { dao.setMuted(chatId, muted) }
    }

    /**
     * The server's JSON is returned as is. The refresh is queued only through the captured
     * session's publish.
     */
    suspend fun createDirect(userId: String): kotlinx.serialization.json.JsonObject = action { s ->
        api.createDirect(buildJsonObject { put("userId", userId) }, s).also { db.publishCapturedSession { requestRefresh() } }
    }

    suspend fun createPrivate(title: String, memberIds: List<String>): JsonObject = action { api.createPrivate(groupBody(title, memberIds), it).also { db.publishCapturedSession { requestRefresh() } } }
    suspend fun createGroup(title: String, memberIds: List<String>): JsonObject = action { api.createGroup(groupBody(title, memberIds), it).also { db.publishCapturedSession { requestRefresh() } } }
    suspend fun createSubgroup(familyId: String, title: String): JsonObject = action { api.createSubgroup(buildJsonObject { put("familyId", familyId); put("title", title) }, it).also { db.publishCapturedSession { requestRefresh() } } }

    /**
     * memberIds is sent as a JSON array of strings, in the given order.
     */
    private fun groupBody(title: String, memberIds: List<String>) = buildJsonObject {
        put("title", title)
        put("memberIds", JsonArray(memberIds.map { JsonPrimitive(it) }))
    }

    /** Очистить локальный кэш (при logout). */
    suspend fun clear() {
        targetVisibility.invalidate()
        readRevisions.clear()
        manualIntents.clear()
        pendingManual.clear()
        summaryIds.clear()
        readBoundaries.clear()
        transportSummaries.value = emptyMap()
        dao.clear(); dao.clearFavorites(); _loaded.value = false
    }

    /**
     * Очистка в рамках [SessionCleanup]: перед каждым шагом проверяется его актуальность,
     * состояние в памяти сбрасывается через [SessionCleanup.mutate].
     */
    suspend fun clear(cleanup: SessionCleanup) {
        // Each database step runs only after checkCurrent confirms the cleanup still applies.
        cleanup.checkCurrent(); dao.clear()
        cleanup.checkCurrent(); dao.clearFavorites()
        cleanup.checkCurrent()
        cleanup.mutate { targetVisibility.invalidate(); readRevisions.clear(); manualIntents.clear(); pendingManual.clear(); summaryIds.clear(); readBoundaries.clear(); transportSummaries.value = emptyMap(); _loaded.value = false }
    }

    /**
     * Throws a CancellationException, which refresh lets propagate, when the epoch changed or
     * current() returns false.
     */
    private fun refreshCheckCurrent(epoch: Long, current: () -> Boolean) {
        if (tokens.sessionEpoch != epoch || !current()) throw CancellationException("Chat list request retired")
    }
}
