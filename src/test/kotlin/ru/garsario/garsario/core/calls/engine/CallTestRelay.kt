/*
 * Runs a loopback socket.io relay so that tests can drive real call engines against each other.
 * Each engine() call queues one WebSocket upgrade on the mock server and builds a MultiCallEngine
 * whose SocketService connects to it. The shared listener answers the engine.io handshake, maps
 * the connect packet's token to a user and routes "42" event packets to handle. handle keeps
 * per-room member lists and call ids, answers joins with the current peers, fans out peer-joined
 * and peer-left, and forwards signals to the addressed user. All maps are guarded by the relay's
 * own monitor, because each socket delivers its messages on its own thread.
 */
package ru.garsario.garsario.core.calls.engine

import io.socket.client.IO
import java.io.File
import java.net.InetAddress
import java.nio.file.Files
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import ru.garsario.garsario.app.nav.NavRequests
import ru.garsario.garsario.core.api.MemoryTokens
import ru.garsario.garsario.core.calls.log.CallLog
import ru.garsario.garsario.core.calls.platform.DesktopCallAudio
import ru.garsario.garsario.core.calls.platform.DesktopCallPermissions
import ru.garsario.garsario.core.calls.platform.DesktopCallService
import ru.garsario.garsario.core.calls.platform.DesktopProximity
import ru.garsario.garsario.core.calls.sound.CallSounds
import ru.garsario.garsario.core.net.NetKind
import ru.garsario.garsario.core.realtime.SocketService
import ru.garsario.garsario.core.storage.AudioRoutePref

/**
 * A socket.io server on loopback that speaks the server's side of the call protocol the engine
 * expects (see [GroupCallEngine]): join answers, presence, addressed signal forwarding, leave. The
 * clients connect through the project's own [SocketService] and [SocketCallSignaling]; the access
 * token of a client is its user id.
 */
class CallTestRelay : AutoCloseable {
    /**
     * Serves only the queued WebSocket upgrades; each engine() call adds one.
     */
    private val server = MockWebServer()
    /**
     * Holds the latest socket per user id, so a second connect with the same token replaces the
     * first.
     */
    private val sockets = HashMap<String, WebSocket>()
    /**
     * Members per room in join order, each with the display name it sent (possibly null); this
     * order becomes the peers order in call:joined.
     */
    private val rooms = HashMap<String, LinkedHashMap<String, String?>>()
    /**
     * One call id per room, created on the first join and kept even after every member leaves.
     */
    private val callIds = HashMap<String, String>()
    /**
     * Reverse lookup from socket to user, filled when the connect packet arrives.
     */
    private val users = HashMap<WebSocket, String>()

    init {
        // Port 0 lets the system choose a free port; clients get the actual URL from server.url.
        server.start(InetAddress.getLoopbackAddress(), 0)
    }

    private val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            // This is the engine.io open packet. It offers no upgrades, and its one-minute ping
            // interval and timeout keep heartbeats out of short tests.
            webSocket.send("""0{"sid":"${UUID.randomUUID()}","upgrades":[],"pingInterval":60000,"pingTimeout":60000,"maxPayload":1000000}""")
        }

        // Locks on the relay itself rather than the listener, so handle and send see the maps
        // consistently across the clients' threads.
        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(this@CallTestRelay) {
            when {
                // This is a socket.io connect packet. The token in its auth object is taken as the
                // user id and must be present.
                text.startsWith("40") -> {
                    val user = Json.parseToJsonElement(text.removePrefix("40")).jsonObject["token"]!!.jsonPrimitive.content
                    users[webSocket] = user
                    sockets[user] = webSocket
                    // Acknowledges the connect, then sends the ready event carrying the user id
                    // and a callMerge flag.
                    webSocket.send("""40{"sid":"${UUID.randomUUID()}"}""")
                    send(user, "ready", buildJsonObject { put("userId", user); put("callMerge", "1") })
                }
                // An event packet is a JSON array of name and payload. If a socket sends one
                // before its connect packet, getValue throws.
                text.startsWith("42") -> {
                    val packet = Json.parseToJsonElement(text.removePrefix("42")) as JsonArray
                    handle(users.getValue(webSocket), packet[0].jsonPrimitive.content, packet[1].jsonObject)
                }
            }
        }
    }

    private fun send(user: String, event: String, data: JsonElement) {
        // Frames the event as a socket.io event packet; if the user has no socket, the event is
        // silently skipped.
        sockets[user]?.send("42" + buildJsonArray { add(Json.parseToJsonElement("\"$event\"")); add(data) })
    }

    private fun handle(from: String, event: String, data: JsonObject) {
        // Events without a room are ignored. Any other event creates the room's member map if it
        // does not exist yet.
        val room = data["room"]?.jsonPrimitive?.content ?: return
        val members = rooms.getOrPut(room) { LinkedHashMap() }
        when (event) {
            "call:join", "call:join-selected" -> {
                val callId = callIds.getOrPut(room) { UUID.randomUUID().toString() }
                val name = data["name"]?.jsonPrimitive?.content
                // The peer list is built before the joiner is added, so it holds only earlier
                // members. Those members are then told of the joiner, and only after that is the
                // joiner recorded.
                send(from, "call:joined", buildJsonObject {
                    put("room", room); put("callId", callId)
                    putJsonArray("peers") {
                        members.forEach { (id, n) -> add(buildJsonObject { put("userId", id); put("name", n) }) }
                    }
                })
                members.keys.forEach { send(it, "call:peer-joined", buildJsonObject { put("room", room); put("userId", from); put("name", name) }) }
                members[from] = name
            }
            "call:signal" -> {
                // Payloads without a to field are dropped, and a missing data field throws. The
                // from field is always set to the sending socket's user, never taken from the
                // payload.
                val to = data["to"]?.jsonPrimitive?.content ?: return
                send(to, "call:signal", buildJsonObject { put("room", room); put("from", from); put("data", data["data"]!!) })
            }
            "call:leave" -> {
                // The remaining members are told of the leave even when the leaver was not listed.
                members.remove(from)
                members.keys.forEach { send(it, "call:peer-left", buildJsonObject { put("room", room); put("userId", from) }) }
            }
        }
    }

    /** The engine the program builds (MultiCallEngine over GroupCallEngine sessions) for [userId], signed in and connected. */
    fun engine(userId: String): MultiCallEngine {
        // The upgrade response is queued before this client connects, so this client's connection
        // takes it.
        server.enqueue(MockResponse.Builder().webSocketUpgrade(listener).build())
        // The socket factory ignores its first argument and always opens the socket at the mock
        // server's root URL.
        val socket = SocketService(OkHttpClient(), MemoryTokens(userId, "r")) { _, options -> IO.socket(server.url("/").toUri(), options) }
        socket.connect(userId)
        // One daemon thread per client serialises that engine's work and lets the JVM exit without
        // shutting the thread down.
        val dispatcher = Executors.newSingleThreadExecutor { Thread(it, "call-$userId").apply { isDaemon = true } }.asCoroutineDispatcher()
        // A SupervisorJob keeps one failing child from cancelling the rest; nothing here ever
        // cancels this scope.
        val parent = CoroutineScope(SupervisorJob())
        // Log lines are written to the shared temp directory and echoed to stdout, prefixed with
        // the user id.
        val log = CallLog({ listOf(logDir) }, parent, dispatcher, { java.time.LocalTime.now() }, { println("[$userId] $it") })
        val rtc = WebRtcBackend(log)
        val signaling = SocketCallSignaling(socket)
        // The template fixes every seam for this user, and MultiCallEngine is given it together
        // with the same signaling, scope and dispatcher.
        val template = GroupCallEngine(
            rtc, signaling, DesktopCallAudio(rtc), CallSounds(), DesktopCallService(), DesktopProximity(),
            DesktopCallPermissions(), FixedNet, QuietPrefs, Identity(userId), DirectRooms, LoopbackIce, NavRequests(), log,
            CallClock { System.currentTimeMillis() }, parent, dispatcher,
        )
        return MultiCallEngine(template, signaling, parent, dispatcher)
    }

    /**
     * Only the server is closed; the engines' scopes and threads are left running until the JVM
     * ends.
     */
    override fun close() = server.close()

    private companion object {
        // Created once per JVM and shared by the clients of every relay.
        val logDir: File by lazy { Files.createTempDirectory("calls-log").toFile() }
    }

    private object FixedNet : CallNetSource {
        /**
         * Reports Wifi once and never changes.
         */
        override fun changes(): Flow<NetKind> = flowOf(NetKind.Wifi)
        override fun current() = NetKind.Wifi
    }

    private object QuietPrefs : CallPrefs {
        override suspend fun awaitLoaded() = Unit
        override val weakNetMode = false
        override val audioRoutePref = AudioRoutePref.Auto
    }

    private class Identity(override val myId: String) : CallIdentity {
        /**
         * The display name is the user id itself, and signedIn never emits.
         */
        override val myName = myId
        override fun signedIn(): Flow<Boolean> = emptyFlow()
    }

    private object DirectRooms : CallRoomInfo {
        /**
         * Every room counts as direct, both when checked and when resolved.
         */
        override fun isDirect(roomId: String) = true
        override suspend fun resolveDirect(roomId: String) = true
    }

    /** ICE list answered by this machine: a relay on loopback (unreachable) keeps host candidates only. */
    private object LoopbackIce : CallsIceApi {
        /**
         * One TURN entry with credentials, which the ICE parser requires before it accepts a list.
         */
        override suspend fun ice(): JsonElement = buildJsonObject {
            put("iceServers", buildJsonArray {
                add(buildJsonObject { put("urls", "turn:127.0.0.1:3478"); put("username", "test"); put("credential", "test") })
            })
        }
    }
}
