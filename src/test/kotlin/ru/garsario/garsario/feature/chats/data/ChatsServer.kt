/*
 * Stands up a MockWebServer on loopback and builds the real chat data graph over it: Retrofit
 * through NetworkModule, an in-memory Room database, the auth repository, a socket.io
 * SocketService and the chat repositories. All of them share one IO scope and one MemoryTokens.
 * Every HTTP request except the socket.io upgrade is recorded and answered by its route, or by
 * 404. Tests set routes, call the repositories, then pull recorded requests with next and drive
 * the socket with connectSocket and push.
 */
package ru.garsario.garsario.feature.chats.data

import androidx.room.Room
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import io.socket.client.IO
import java.io.File
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import ru.garsario.garsario.core.api.AuthHeaderInterceptor
import ru.garsario.garsario.core.api.MemoryTokens
import ru.garsario.garsario.core.api.NetworkModule
import ru.garsario.garsario.core.api.SessionEvents
import ru.garsario.garsario.core.api.TokenAuthenticator
import ru.garsario.garsario.core.api.TokenRefresher
import ru.garsario.garsario.core.cache.JsonDiskCache
import ru.garsario.garsario.core.push.TargetVisibility
import ru.garsario.garsario.core.realtime.SocketService
import ru.garsario.garsario.core.runtime.DiagnosticBuffer
import ru.garsario.garsario.core.runtime.DiagnosticsInterceptor
import ru.garsario.garsario.core.runtime.ResumableUploader
import ru.garsario.garsario.core.runtime.RuntimeApi
import ru.garsario.garsario.core.platform.KeyValuePrefs
import ru.garsario.garsario.core.storage.db.AppDatabase
import ru.garsario.garsario.core.storage.db.EpochCommitDriver
import ru.garsario.garsario.feature.auth.data.AuthApi
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.auth.data.AuthStatus
import ru.garsario.garsario.feature.contacts.data.ContactNames
import ru.garsario.garsario.feature.contacts.data.PhoneBook
import ru.garsario.garsario.feature.contacts.data.PhoneContactAliases
import ru.garsario.garsario.feature.users.data.UsersApi

/**
 * The chat data wired as the app graph wires it, against a server on loopback: REST routes by
 * "METHOD path" and a socket.io endpoint that can push events to the client. Signed in as "me".
 */
class ChatsServer : AutoCloseable {
    val server = MockWebServer()
    /**
     * Written by tests and read on the server's dispatcher threads, hence a concurrent map; keys
     * look like "GET /chats".
     */
    val routes = ConcurrentHashMap<String, (RecordedRequest) -> MockResponse>()
    /**
     * Only REST calls land here, and next removes what it reads, so each request is handed out
     * once.
     */
    val requests = LinkedBlockingQueue<RecordedRequest>()
    /**
     * Server ends of the client's websockets, oldest first; push and rejectSocket always use the
     * oldest.
     */
    private val sockets = LinkedBlockingQueue<WebSocket>()
    /** Every socket frame the client sent, in order. */
    val received = LinkedBlockingQueue<String>()
    /**
     * Shared by every repository below; SupervisorJob keeps one failed child from cancelling the
     * rest, and close cancels the whole scope.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val tokens = MemoryTokens("access", "refresh")

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                if (request.url.encodedPath.startsWith("/socket.io")) return socketUpgrade()
                requests.add(request)
                // The /api prefix is dropped for the key, so GET /api/chats is found under "GET
                // /chats".
                val route = routes["${request.method} ${request.url.encodedPath.removePrefix("/api")}"]
                return route?.invoke(request) ?: reply(404, "{}")
            }
        }
        // Port 0 lets the system pick a free port; the server starts here because the property
        // initializers below read server.url, and they run after this block.
        server.start(InetAddress.getLoopbackAddress(), 0)
        // signIn's bootstrap reads this answer, which makes the signed-in user me.
        route("GET /users/me") { reply(200, """{"id":"me","login":"me","firstName":"Я"}""") }
    }

    private val bare = NetworkModule.provideBareClient()
    val retrofit = NetworkModule.provideRetrofit(
        NetworkModule.provideApiClient(
            bare, AuthHeaderInterceptor(tokens),
            TokenAuthenticator(TokenRefresher(tokens, SessionEvents(), bare, server.url("/api").toString())),
            DiagnosticsInterceptor(DiagnosticBuffer()),
        ),
        server.url("/api").toString().removeSuffix("/"),
    )
    /**
     * In-memory, so every instance starts empty; it is handed the same token store as the
     * repositories.
     */
    val db: AppDatabase = Room.inMemoryDatabaseBuilder<AppDatabase>()
        .setDriver(EpochCommitDriver(BundledSQLiteDriver()))
        .setQueryCoroutineContext(Dispatchers.IO)
        .build()
        .also { it.transactionTokens = tokens }
    val auth = AuthRepository(retrofit.create(AuthApi::class.java), tokens, SessionEvents(), emptySet(), scope)
    /**
     * The factory ignores its first argument and points socket.io at the server root, where the
     * dispatcher upgrades /socket.io paths.
     */
    val socket = SocketService(OkHttpClient(), tokens) { _, options -> IO.socket(server.url("/").toUri(), options) }
    val visibility = TargetVisibility(tokens)
    val api: ChatsApi = retrofit.create(ChatsApi::class.java)
    /**
     * Made unique per instance with nanoTime; the outbox files and the upload prefs live under it.
     */
    private val home = File("target/test-home/chats-${System.nanoTime()}")
    val disk = JsonDiskCache(home, { auth.state.value.user?.id })
    val contactNames = ContactNames(PhoneBook(), retrofit.create(UsersApi::class.java), disk, PhoneContactAliases({ null }, { error("off") }, { null }, { _, _ -> }, { false }))
    val chats = ChatListRepository(api, db.chats(), db.messages(), contactNames, visibility, socket, scope, tokens, db)
    val openChats = OpenChats()
    val messages = MessagesRepository(
        api, db, db.messages(), chats, openChats, DiagnosticBuffer(), visibility, socket, { auth }, scope,
    )

    /**
     * Each call builds a new outbox over the shared database and scope; media adoption does
     * nothing and uploads run as me.
     */
    fun outbox() = ChatOutbox(
        api, db, db.messages(), chats, OutboxFiles(File(home, "outbox")), UploadProgress(),
        object : SentMediaCache {
            override suspend fun adopt(file: File, uploaded: Attachment, publication: MediaPublication) {}
        },
        ResumableUploader(retrofit.create(RuntimeApi::class.java), { "me" }, KeyValuePrefs.of(File(home, "uploads.json")), DiagnosticBuffer()),
        { auth }, socket, scope, tokens,
    )

    /**
     * Replaces any earlier answer for the same key, so a route can be changed mid-test.
     */
    fun route(key: String, answer: (RecordedRequest) -> MockResponse) { routes[key] = answer }

    /** Restores the session (GET users/me) and waits until it is authenticated. */
    suspend fun signIn() {
        auth.bootstrap()
        withTimeout(10_000) { auth.state.first { it.status == AuthStatus.Authenticated } }
    }

    /** Connects the socket and waits for the client's "socket:connected". */
    suspend fun connectSocket() {
        socket.connect("access")
        // The wait can only end after onMessage has answered the client's namespace connect with a
        // 40 frame.
        withTimeout(10_000) { socket.events.first { it.name == "socket:connected" } }
    }

    /** Pushes one socket.io event from the server to the connected client. */
    fun push(name: String, json: String) {
        // Needs connectSocket first; with no open socket it fails with "no socket".
        val ws = sockets.peek() ?: error("no socket")
        // Socket.IO framing: 4 is an Engine.IO message and 2 a Socket.IO event, followed by the
        // name and payload as an array, so push("x", "{}") sends 42["x",{}].
        ws.send("""42["$name",$json]""")
    }

    /** Turns the socket away as a server does a stale token: "unauthorized", then a namespace disconnect. */
    fun rejectSocket() {
        push("unauthorized", """{"message":"invalid_token"}""")
        // 41 is a Socket.IO disconnect; push above has already failed if no socket is open, so
        // peek is non-null here.
        sockets.peek().send("41")
    }

    private fun socketUpgrade() = MockResponse.Builder().webSocketUpgrade(object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            sockets.add(webSocket)
            // The Engine.IO open packet offers no upgrades and a 60-second ping interval, so no
            // heartbeat falls due inside a test.
            webSocket.send("""0{"sid":"e1","upgrades":[],"pingInterval":60000,"pingTimeout":60000,"maxPayload":1000000}""")
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            received.add(text)
            // A client namespace connect starts with 40 and is answered with the namespace sid.
            if (text.startsWith("40")) webSocket.send("""40{"sid":"n1"}""")
        }
    }).build()

    /** The next request to [path] (under /api), by [method] if given; the requests before it are passed over. */
    fun next(path: String, method: String? = null): RecordedRequest {
        while (true) {
            // Each poll waits up to ten seconds; requests passed over are dropped from the queue
            // for good.
            val r = requests.poll(10, TimeUnit.SECONDS) ?: error("no request to $path")
            // Paths are matched with the /api prefix they arrived with, so next("/chats/c1/pin")
            // skips GET /api/users/me and GET /api/chats.
            if (r.url.encodedPath == "/api$path" && (method == null || r.method == method)) return r
        }
    }

    /** The next request that a route key names, "METHOD /path" as the routes are keyed. */
    fun nextCall(line: String): RecordedRequest = next(line.substringAfter(' '), line.substringBefore(' '))

    override fun close() {
        socket.disconnect()
        sockets.forEach { it.close(1000, null) }
        // The scope's work ends before the database closes, so none of it fails later on a closed pool.
        runBlocking { withTimeoutOrNull(5_000) { scope.coroutineContext.job.cancelAndJoin() } }
        db.close()
        server.close()
    }

    companion object {
        /**
         * Every reply is typed as JSON, the 404 for unrouted paths included.
         */
        fun reply(code: Int, body: String) =
            MockResponse(code, Headers.headersOf("Content-Type", "application/json"), body)
    }
}
