package ru.garsario.garsario.core.realtime

import io.socket.client.IO
import io.socket.client.Manager
import io.socket.client.Socket
import io.socket.thread.EventThread
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.URI
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import javax.net.ssl.SSLException
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.OkHttpClient
import org.json.JSONObject
import ru.garsario.garsario.core.di.ApplicationScope
import ru.garsario.garsario.core.log.Log
import ru.garsario.garsario.core.log.UiPerformance
import ru.garsario.garsario.core.net.NetKind
import ru.garsario.garsario.core.net.NetWatch
import ru.garsario.garsario.core.api.TokenStorage
import ru.garsario.garsario.core.push.AppVisibility

/**
 * Realtime-транспорт на Socket.IO: только транспорт `websocket`, access-токен и описание клиента
 * передаются в `auth` handshake.
 *
 *  - Все входящие события публикуются в [events]; `ready` и `unauthorized` дополнительно меняют
 *    состояние подключения.
 *  - Исходящие события, отправленные без подключённого сокета, буферизуются и отправляются после
 *    `connect`/`ready` (см. [flush]).
 *  - Каждый сокет привязан к access-токену и эпохе сессии [TokenStorage], с которыми был открыт;
 *    обработчики старого сокета или старой эпохи ничего не меняют (см. [withCurrentConnection]).
 */
@Singleton
class SocketService(
    @param:Named("bare") bare: OkHttpClient,
    private val tokens: TokenStorage? = null,
    private val networkWatch: NetWatch? = null,
    private val visibility: AppVisibility? = null,
    private val networkScope: CoroutineScope? = null,
    // Фабрика сокетов; по умолчанию IO::socket.
    private val socketFactory: (URI, IO.Options) -> Socket = IO::socket
) : SocketConnectionState {
    // Конструктор для DI.
    @Inject
    constructor(
        @Named("bare") bare: OkHttpClient,
        tokens: TokenStorage,
        netWatch: NetWatch,
        visibility: AppVisibility,
        @ApplicationScope scope: CoroutineScope
    ) : this(bare, tokens, netWatch, visibility, scope, IO::socket)

    private val _events = MutableSharedFlow<SocketEvent>(
        extraBufferCapacity = 512,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    /** Все входящие события Socket.IO. */
    val events: SharedFlow<SocketEvent> = _events
    /**
     * Carries no value and only tells observers to re-read isConnected/isReady, so dropping older
     * signals loses nothing.
     */
    private val _connectionChanges = MutableSharedFlow<Unit>(
        extraBufferCapacity = 8,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    override val connectionChanges: Flow<Unit> = _connectionChanges

    // Клиент для транспорта Socket.IO: bare-клиент без таймаутов чтения/записи.
    private val wsClient = bare.newBuilder()
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .writeTimeout(0, TimeUnit.MILLISECONDS)
        .build()

    // Состояние восстановления после смены сети и отказа namespace.
    private var networkJob: Job? = null
    private var namespaceRecovery: Job? = null
    private var namespaceAttempts = 0
    private var authorizationRejected = false
    private var engineOpenedAt: Long? = null
    private val lock = Any()

    /**
     * Volatile because isConnected and captureLiveCallSender read it without taking lock.
     */
    @Volatile
    private var socket: Socket? = null

    /** Сервер сообщил в `ready` поддержку callMerge. */
    @Volatile
    var callMergeSupported = false
        private set

    @Volatile
    var authenticatedUserId: String? = null
        private set

    // Access-токен, с которым открыт текущий сокет.
    private var token: String? = null

    /**
     * Read by isReady without lock.
     */
    @Volatile
    private var originEpoch: Long? = null

    /** Эпоха сессии, к которой относятся буферы; при смене эпохи буферы сбрасываются, чтобы события не ушли через сокет другой сессии. */
    private var pendingEpoch: Long? = null

    // События, отправленные пока сокета нет (или он от другой эпохи): по одному на имя события, не более 50.
    private val beforeSocket = ArrayList<Pair<String, Any?>>()

    // Буфер событий, отправленных пока сокет не подключён: при переполнении удаляется самое старое,
    // не более [OFFLINE_LIMIT] записей.
    private val whileOffline = ArrayList<Pair<String, Any?>>()

    // `socket:connected` уже опубликован для текущего подключения; сбрасывается при отключении.
    @Volatile
    private var announced = false

    /**
     * Выполняет [block] только если [candidate] всё ещё текущий сокет эпохи [candidateEpoch], а у
     * [TokenStorage] (если он задан) есть access этой эпохи. Сначала берётся блокировка токенов,
     * затем [lock]; иначе возвращает null.
     */
    private fun <T> withCurrentConnection(
        candidate: Socket,
        candidateEpoch: Long?,
        block: () -> T
    ): T? {
        // Lock order is always the TokenStorage monitor first, then lock, as in connect,
        // ensureConnected, emit and disconnect, so two threads cannot deadlock on them. Without
        // TokenStorage the outer monitor is lock itself, and re-entering it is allowed.
        return synchronized(tokens ?: lock) {
            val current = tokens?.snapshot()
            // With TokenStorage present, block never runs once the access token is gone or the
            // session epoch has moved on.
            if (tokens != null && (current?.access == null || current.epoch != candidateEpoch)) {
                null
            } else synchronized(lock) {
                // Identity check: late callbacks from a replaced socket are ignored even when its
                // epoch matches.
                if (socket === candidate && originEpoch == candidateEpoch) block() else null
            }
        }
    }

    private fun publish(candidate: Socket, candidateEpoch: Long?, event: String, data: JsonElement) {
        withCurrentConnection(candidate, candidateEpoch) {
            // tryEmit never suspends the socket thread. When collectors fall behind, the oldest of
            // the 512 buffered events are lost.
            _events.tryEmit(SocketEvent(event, data, candidateEpoch))
        }
    }

    /** True, если текущий сокет подключён. */
    override fun isConnected(): Boolean = socket?.connected() == true

    /** Сокет подключён, сервер прислал `ready` с userId, и эпоха сессии совпадает с эпохой сокета. */
    override fun isReady(): Boolean {
        if (isConnected() && authenticatedUserId != null) {
            if (tokens != null) {
                val sessionEpoch = tokens.sessionEpoch
                val originEpoch = originEpoch
                // With TokenStorage, a socket with no recorded epoch is never ready.
                if (originEpoch == null || sessionEpoch != originEpoch) return false
            }
            return true
        }
        return false
    }

    /**
     * Открывает сокет с [accessToken]. Живой сокет текущей эпохи не пересоздаётся; токен, не
     * совпадающий с текущим в [TokenStorage], игнорируется.
     */
    fun connect(accessToken: String) {
        synchronized(tokens ?: lock) {
            val current = tokens?.snapshot()
            // A token that is no longer the stored access token is stale, so the call is a no-op.
            if (tokens != null && current?.access != accessToken) {
                return
            }
            val e = current?.epoch
            synchronized(lock) {
                val connected = socket
                val alive = connected?.connected() == true
                // This is an epoch match flag, not the snapshot above. A same-epoch socket is kept
                // if it was opened with this token or is still connected; anything else is torn
                // down and rebuilt.
                val current = originEpoch == e
                if (connected != null && current && (token == accessToken || alive)) { ensureConnected(); return }
                // Cancels the old path watcher and recovery and resets per-connection state before
                // the new socket exists.
                disconnectLocked()
                // Буферы другой эпохи сбрасываются.
                if (pendingEpoch != null && pendingEpoch != e) { beforeSocket.clear(); whileOffline.clear(); pendingEpoch = null }
                val s = socketFactory(URI.create("https://chat.example"), options(accessToken))
                // Все входящие события публикуются в [events]; `ready` и `unauthorized` дополнительно меняют состояние.
                s.onAnyIncoming { a ->
                    val event = a.getOrNull(0) as? String ?: return@onAnyIncoming
                    when (event) {
                        "ready" -> withCurrentConnection(s, e) {
                            // A missing or non-object payload gives null, which leaves
                            // callMergeSupported false and userId null.
                            val payload = OrgJson.toElement(a.getOrNull(1)) as? JsonObject
                            // True only when the value's content is exactly "1".
                            callMergeSupported = (payload?.get("callMerge") as? JsonPrimitive)?.content == "1"
                            // Only a non-blank JSON string is accepted. A numeric userId leaves
                            // the connection not ready.
                            authenticatedUserId = (payload?.get("userId") as? JsonPrimitive)
                                ?.takeIf { it.isString }
                                ?.content
                                ?.takeIf { it.isNotBlank() }
                            // A valid ready resets the recovery counters, so a later server
                            // disconnect gets a full set of retries again.
                            if (authenticatedUserId != null && s.connected()) {
                                namespaceRecovery?.cancel()
                                namespaceRecovery = null
                                namespaceAttempts = 0
                                authorizationRejected = false
                                Log.i(TAG, "ready engineToReadyMs=${engineElapsedMillis()}")
                            } else Log.w(TAG, "ready invalid payload or disconnected namespace")
                            // Signalled even for an invalid payload so observers re-check
                            // readiness.
                            _connectionChanges.tryEmit(Unit)
                            // flush runs on both connect and ready. The second call finds the
                            // buffers empty and announced already set.
                            flush(s, e)
                        }
                        "unauthorized" -> withCurrentConnection(s, e) {
                            // Blocks further namespace recovery until disconnectLocked clears it.
                            authorizationRejected = true
                            namespaceRecovery?.cancel()
                            namespaceRecovery = null
                            authenticatedUserId = null
                            _connectionChanges.tryEmit(Unit)
                            Log.w(TAG, "namespace unauthorized")
                        }
                    }
                    // Runs for every event, including ready and unauthorized, after their state
                    // changes. Collectors therefore see the updated state.
                    publish(s, e, event, OrgJson.toElement(a.getOrNull(1)))
                }
                // Момент открытия engine — для логов задержки до connect/ready.
                s.io().on(Manager.EVENT_OPEN) {
                    withCurrentConnection(s, e) {
                        // nanoTime is monotonic, so the logged delays are unaffected by wall-clock
                        // changes.
                        engineOpenedAt = System.nanoTime()
                        Log.i(TAG, "engine_open transport=websocket")
                    }
                }
                s.on(Socket.EVENT_CONNECT) {
                    withCurrentConnection(s, e) {
                        UiPerformance.stage("socket-connected")
                        Log.i(TAG, "namespace_connected engineToConnectMs=${engineElapsedMillis()}")
                        flush(s, e)
                    }
                }
                s.on(Socket.EVENT_DISCONNECT) { options ->
                    withCurrentConnection(s, e) {
                        // Unrecognised reasons collapse to "other".
                        val reason = disconnectReason(options.getOrNull(0))
                        Log.i(TAG, "disconnect reason=$reason ready=${authenticatedUserId != null} engineAgeMs=${engineElapsedMillis()}")
                        // Clearing announced makes the next flush publish socket:connected again.
                        announced = false; callMergeSupported = false; authenticatedUserId = null; engineOpenedAt = null
                        _events.tryEmit(SocketEvent(EVENT_SOCKET_DISCONNECTED, null, e))
                        _connectionChanges.tryEmit(Unit)
                        // Отключение со стороны сервера восстанавливаем сами.
                        if (reason == "io server disconnect") scheduleNamespaceRecovery(s, e)
                    }
                }
                s.on(Socket.EVENT_CONNECT_ERROR) { options ->
                    withCurrentConnection(s, e) {
                        // engineOpenedAt is null when the engine never opened, or after the
                        // previous error reset it.
                        val phase = if (engineOpenedAt == null) "engine" else "namespace"
                        Log.w(TAG, "connect_error phase=$phase failure=${connectionFailure(options.getOrNull(0))}")
                        // Если Socket.IO больше не переподключается, восстановление namespace отменяется.
                        if (!s.isActive) { namespaceRecovery?.cancel(); namespaceRecovery = null }
                        // Reset so the next error before an engine open is reported as phase
                        // "engine".
                        engineOpenedAt = null
                    }
                }
                announced = false
                // The fields are set before connect() so the handlers, which compare against
                // socket and originEpoch, accept this socket's callbacks.
                socket = s; token = accessToken; originEpoch = e
                s.connect()
                // При смене сетевого пути (кроме первого значения) восстанавливаем соединение.
                networkJob = networkScope?.launch {
                    networkWatch?.pathChanges()?.drop(1)?.collect { kind ->
                        recoverNetworkPath(s, e, kind)
                    }
                }
            }
        }
    }

    // After a server-side namespace disconnect: while the app is in the foreground and a network
    // path exists, retry the namespace connect every 5 s, at most [NAMESPACE_RETRY_LIMIT] attempts.
    private fun scheduleNamespaceRecovery(candidate: Socket, candidateEpoch: Long?) {
        // Without AppVisibility, a server-side disconnect is not retried here.
        val visibility = visibility ?: return
        if (authorizationRejected || namespaceAttempts >= NAMESPACE_RETRY_LIMIT) return
        // Only one recovery loop runs at a time.
        if (namespaceRecovery?.isActive == true) return
        namespaceRecovery = networkScope?.launch {
            // collectLatest cancels the running loop on each visibility change. Going to
            // background stops retries until the app is foreground again.
            visibility.foreground.collectLatest { foreground ->
                if (!foreground) return@collectLatest
                while (isActive) {
                    delay(NAMESPACE_RETRY_DELAY_MS)
                    // With no network, an attempt is skipped and not counted.
                    if (networkWatch?.current() == NetKind.None) continue
                    val keepWatching = suspendCancellableCoroutine<Boolean> { continuation ->
                        EventThread.exec {
                            // If the coroutine was cancelled while waiting, it is not resumed.
                            if (!continuation.isActive) return@exec
                            val pending = withCurrentConnection(candidate, candidateEpoch) {
                                when {
                                    authorizationRejected || isReady() ||
                                        namespaceAttempts >= NAMESPACE_RETRY_LIMIT -> false
                                    !visibility.isForeground() ||
                                        candidate.connected() ||
                                        candidate.isActive ||
                                        candidate.io().isReconnecting -> true
                                    else -> {
                                        namespaceAttempts += 1
                                        Log.i(TAG, "namespace_recover attempt=$namespaceAttempts")
                                        candidate.connect()
                                        // With a limit of 3, attempts 1 and 2 keep the loop going.
                                        // Attempt 3 returns false, so no fourth try is made.
                                        namespaceAttempts < NAMESPACE_RETRY_LIMIT
                                    }
                                }
                            }
                            // A stale socket or epoch yields null, which ends the loop.
                            continuation.resume(pending ?: false)
                        }
                    }
                    if (!keepWatching) {
                        // This cancels the whole namespaceRecovery job, which also stops
                        // collecting foreground changes.
                        cancel()
                        break
                    }
                }
            }
        }
    }

    /**
     * Returns -1 when the engine has not opened.
     */
    private fun engineElapsedMillis(): Long = engineOpenedAt
        ?.let { TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - it) }
        ?: -1L

    /**
     * Reconnection is effectively unlimited, with delays between 1 s and 5 s. forceNew gives each
     * socket its own Manager, so closing one does not affect the next.
     */
    @Suppress("UNCHECKED_CAST")
    private fun options(access: String) = IO.Options.builder()
        .setTransports(arrayOf("websocket"))
        .setReconnection(true)
        .setReconnectionAttempts(Int.MAX_VALUE)
        .setReconnectionDelay(1000L)
        .setReconnectionDelayMax(5000L)
        .setForceNew(true)
        // Token and client description go into the handshake auth.
        .setAuth(
            mapOf(
                "token" to access,
                "client" to mapOf(
                    "platform" to "windows",
                    "native" to true,
                    "version" to "1.12.0",
                    "build" to 281,
                    "presence" to true,
                    "callMerge" to 1
                )
            ) as Map<String, String>
        )
        .build()
        .also {
            // Общий OkHttp-клиент для HTTP-запросов и WebSocket.
            it.callFactory = wsClient
            // Zero read/write timeouts keep an idle websocket from being cut by OkHttp.
            it.webSocketFactory = wsClient
        }

    /** Отправляет буферизованные события и один раз за подключение публикует [EVENT_SOCKET_CONNECTED]. */
    private fun flush(candidate: Socket, candidateEpoch: Long?) {
        withCurrentConnection(candidate, candidateEpoch) {
            // Events from before any socket existed go out before those queued while offline.
            val queued = beforeSocket + whileOffline
            queued.forEach { (name, data) -> candidate.emit(name, data) }
            beforeSocket.clear(); whileOffline.clear(); pendingEpoch = null
            // Publishes socket:connected at most once per connection.
            if (!announced) {
                announced = true
                _events.tryEmit(SocketEvent(EVENT_SOCKET_CONNECTED, null, candidateEpoch))
                _connectionChanges.tryEmit(Unit)
            }
        }
    }

    /** Переподключает текущий сокет, если он отключён. */
    fun ensureConnected() {
        synchronized(tokens ?: lock) {
            val current = tokens?.snapshot()
            synchronized(lock) {
                val s = socket ?: return
                // A socket from another epoch, or no access token, makes this a no-op.
                if (tokens != null &&
                    (current?.access == null || originEpoch != current.epoch)
                ) return
                if (!s.connected()) {
                    // Токен сменился → пересоздаём сокет с актуальным; иначе переподключаем текущий.
                    if (tokens != null && token != current?.access) {
                        // Re-enters both monitors. connect sees a different token and a dead
                        // socket, so it rebuilds.
                        connect(checkNotNull(current?.access))
                    } else {
                        s.connect()
                    }
                }
            }
        }
    }

    /**
     * On a network path change: reconnects with the new access token if it changed,
     * otherwise reopens the current socket.
     */
    internal fun recoverNetworkPath(
        origin: Socket,
        epoch: Long?,
        kind: NetKind,
        reopen: (Socket) -> Unit = {
            it.disconnect()
            it.connect()
        }
    ) {
        // NetKind.None is ignored, and recovery waits for the next real path.
        if (kind == NetKind.None) return
        withCurrentConnection(origin, epoch) {
            Log.i(TAG, "adapter_change kind=${kind.name}")
            val currentAccess = tokens?.snapshot()?.access
            if (tokens != null && token != currentAccess) {
                // When called from the path watcher, this cancels that watcher's own job. connect
                // does not suspend, so it still runs and starts a new watcher.
                disconnectLocked()
                connect(checkNotNull(currentAccess))
            } else {
                // By default it disconnects and reconnects, forcing a fresh transport over the new
                // path.
                reopen(origin)
            }
        }
    }

    /** Captures a sender bound to the current socket, its connection id and authenticated user. */
    internal fun captureLiveCallSender(): ((String, JsonElement, () -> Boolean) -> Boolean)? {
        val expected = socket ?: return null
        val expectedEpoch = synchronized(lock) { originEpoch }
        return withCurrentConnection(expected, expectedEpoch) {
            // Needs a connected socket with an id, otherwise no sender is produced.
            val expectedSessionId = expected.id()?.takeIf { expected.connected() } ?: return@withCurrentConnection null
            val expectedUserId = authenticatedUserId ?: return@withCurrentConnection null
            // The sender is tied to this socket id and user. A reconnect with a new id, or another
            // user, invalidates it.
            fun isCurrent() =
                expected.connected() &&
                    expected.id() == expectedSessionId &&
                    authenticatedUserId == expectedUserId
            fun sender(name: String, data: JsonElement, accepted: () -> Boolean): Boolean {
                // true means queued, not sent. The actual emit happens later on the event thread,
                // only if the connection is still current and accepted() agrees.
                if (withCurrentConnection(expected, expectedEpoch) { isCurrent() } != true) return false
                // Encoded on the caller's thread, outside the event thread.
                val encoded = OrgJson.fromElement(data)
                EventThread.exec {
                    withCurrentConnection(expected, expectedEpoch) {
                        if (isCurrent() && accepted()) expected.emit(name, encoded)
                    }
                }
                return true
            }

            ::sender
        }
    }

    /** Sends an event; while there is no connected socket for the current session the event is buffered. */
    fun emit(event: String, data: JsonElement) {
        // Converted before taking any lock.
        val payload = OrgJson.fromElement(data)
        synchronized(tokens ?: lock) {
            val current = tokens?.sessionEpoch
            synchronized(lock) {
                // Buffers from another session epoch are discarded before anything is queued.
                if (pendingEpoch != null && pendingEpoch != current) {
                    beforeSocket.clear()
                    whileOffline.clear()
                    pendingEpoch = null
                }
                // A socket of another epoch counts as absent, so the event goes to beforeSocket.
                val s = socket?.takeIf { tokens == null || originEpoch == current }
                if (s != null) {
                    if (!s.connected()) {
                        // Capped at 500. The 501st event pushes out the oldest one.
                        if (whileOffline.size >= OFFLINE_LIMIT) whileOffline.removeAt(0)
                        whileOffline.add(event to payload)
                        pendingEpoch = current
                        ensureConnected()
                        return
                    }
                    s.emit(event, payload)
                    return
                }
                // Only the latest payload per event name is kept. A name that was already present
                // always fits again, while new names beyond 50 are dropped.
                beforeSocket.removeAll { it.first == event }
                if (beforeSocket.size < 50) {
                    beforeSocket.add(event to payload)
                    pendingEpoch = current
                }
            }
        }
    }

    /** Drops all buffered outgoing events. */
    fun clearPendingEmits() = synchronized(lock) {
        beforeSocket.clear()
        whileOffline.clear()
        pendingEpoch = null
    }

    /** Удаляет из буферов все отложенные исходящие [event]. */
    fun dropBuffered(event: String) {
        synchronized(lock) {
            beforeSocket.removeAll { it.first == event }
            whileOffline.removeAll { it.first == event }
        }
    }

    /** Удаляет из буферов отложенные исходящие [event] для комнаты [room]. */
    fun dropBufferedRoom(event: String, room: String?) {
        // A null room removes nothing.
        if (room == null) return
        synchronized(lock) {
            // Payloads that are not JSONObject are kept.
            beforeSocket.removeAll { it.first == event && (it.second as? JSONObject)?.optString("room") == room }
            whileOffline.removeAll { it.first == event && (it.second as? JSONObject)?.optString("room") == room }
        }
    }

    /** Закрывает текущий сокет и сбрасывает состояние подключения. */
    fun disconnect() {
        // Same lock order as withCurrentConnection.
        synchronized(tokens ?: lock) { synchronized(lock) { disconnectLocked() } }
    }

    /** Вызывается под [lock]. */
    private fun disconnectLocked() {
        // Recovery and readiness state are reset even when there is no socket.
        networkJob?.cancel()
        networkJob = null
        namespaceRecovery?.cancel()
        namespaceRecovery = null
        namespaceAttempts = 0
        authorizationRejected = false
        engineOpenedAt = null
        callMergeSupported = false
        authenticatedUserId = null
        val s = socket ?: return
        socket = null
        token = null
        originEpoch = null
        announced = false
        try {
            // Снимаем все обработчики до закрытия, чтобы события старого сокета не обрабатывались.
            s.off()
            // The EVENT_OPEN listener is on the Manager, which s.off() does not clear.
            s.io().off(Manager.EVENT_OPEN)
            s.disconnect()
            s.close()
        } catch (e: Exception) {
            Log.w("XionSocket", "disconnect: ${e.javaClass.simpleName}")
        }
        // Only signalled when a socket was actually closed.
        _connectionChanges.tryEmit(Unit)
    }

    companion object {
        /** Публикуется, когда подключение готово и буферы отправлены. */
        const val EVENT_SOCKET_CONNECTED = "socket:connected"

        /** Публикуется при отключении сокета. */
        const val EVENT_SOCKET_DISCONNECTED = "socket:disconnected"
        private const val TAG = "XionSocket"
        private const val OFFLINE_LIMIT = 500
        private const val SERVER_DISCONNECT = "io server disconnect"
        private const val NAMESPACE_RETRY_DELAY_MS = 5000L
        private const val NAMESPACE_RETRY_LIMIT = 3

        /**
         * Only known reasons pass through, keeping the logged values to a fixed set.
         */
        private fun disconnectReason(value: Any?): String =
            when (value) {
                "io server disconnect",
                "io client disconnect",
                "ping timeout",
                "transport close",
                "transport error",
                "forced close",
                "parse error" -> value as String
                else -> "other"
            }

        /**
         * Walks at most 8 links of the cause chain, stopping at a self-cause, and the first known
         * type wins. For example, a wrapper around UnknownHostException gives "dns".
         */
        private fun connectionFailure(value: Any?): String =
            generateSequence(value as? Throwable) { it.cause.takeIf { cause -> cause !== it } }
                .take(8)
                .mapNotNull { cause ->
                    when (cause) {
                        is UnknownHostException -> "dns"
                        is SSLException -> "tls"
                        is SocketTimeoutException -> "timeout"
                        is ConnectException -> "connect"
                        else -> null
                    }
                }
                .firstOrNull() ?: "other"
    }
}
