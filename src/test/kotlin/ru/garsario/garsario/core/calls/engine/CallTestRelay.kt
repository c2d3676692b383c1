package ru.garsario.garsario.core.calls.engine

import java.io.File
import java.nio.file.Files
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import ru.garsario.garsario.app.nav.NavRequests
import ru.garsario.garsario.core.calls.log.CallLog
import ru.garsario.garsario.core.calls.platform.DesktopCallAudio
import ru.garsario.garsario.core.calls.platform.DesktopCallPermissions
import ru.garsario.garsario.core.calls.platform.DesktopCallService
import ru.garsario.garsario.core.calls.platform.DesktopProximity
import ru.garsario.garsario.core.calls.sound.CallSounds
import ru.garsario.garsario.core.net.NetKind
import ru.garsario.garsario.core.realtime.SocketEvent
import ru.garsario.garsario.core.storage.AudioRoutePref

/**
 * The server's call relay in one process: rooms, join answers, presence and the addressed
 * signal forwarding the engine expects (see [GroupCallEngine]). Each client gets a [CallSignaling].
 */
class CallTestRelay {
    private val clients = HashMap<String, Client>()
    private val rooms = HashMap<String, LinkedHashMap<String, String?>>()
    private val callIds = HashMap<String, String>()

    inner class Client(val userId: String) : CallSignaling {
        val sent = MutableSharedFlow<SocketEvent>(replay = 0, extraBufferCapacity = 256)
        override val events: Flow<SocketEvent> get() = sent
        override val connected = true
        override fun emit(event: String, data: JsonObject) = handle(userId, event, data)
        override fun dropBuffered(event: String) = Unit
    }

    fun client(userId: String): Client = Client(userId).also { clients[userId] = it }

    private fun send(userId: String, event: String, data: JsonElement) {
        clients[userId]?.sent?.tryEmit(SocketEvent(event, data))
    }

    @Synchronized
    private fun handle(from: String, event: String, data: JsonObject) {
        val room = data["room"]?.jsonPrimitive?.content ?: return
        val members = rooms.getOrPut(room) { LinkedHashMap() }
        when (event) {
            "call:join", "call:join-selected" -> {
                val callId = callIds.getOrPut(room) { UUID.randomUUID().toString() }
                val name = data["name"]?.jsonPrimitive?.content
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
                val to = data["to"]?.jsonPrimitive?.content ?: return
                send(to, "call:signal", buildJsonObject { put("room", room); put("from", from); put("data", data["data"]!!) })
            }
            "call:leave" -> {
                members.remove(from)
                members.keys.forEach { send(it, "call:peer-left", buildJsonObject { put("room", room); put("userId", from) }) }
            }
        }
    }

    companion object {
        private val logDir: File by lazy { Files.createTempDirectory("calls-log").toFile() }

        /** The engine the program builds (MultiCallEngine over GroupCallEngine sessions) for [userId]. */
        fun engine(relay: CallTestRelay, userId: String): MultiCallEngine {
            val dispatcher = Executors.newSingleThreadExecutor { Thread(it, "call-$userId").apply { isDaemon = true } }.asCoroutineDispatcher()
            val parent = CoroutineScope(SupervisorJob())
            val log = CallLog({ listOf(logDir) }, parent, dispatcher, { java.time.LocalTime.now() }, { println("[$userId] $it") })
            val rtc = WebRtcBackend(log)
            val signaling = relay.client(userId)
            val template = GroupCallEngine(
                rtc, signaling, DesktopCallAudio(rtc), CallSounds(), DesktopCallService(), DesktopProximity(),
                DesktopCallPermissions(), FixedNet, QuietPrefs, Identity(userId), DirectRooms, LoopbackIce, NavRequests(), log,
                CallClock { System.currentTimeMillis() }, parent, dispatcher,
            )
            return MultiCallEngine(template, signaling, parent, dispatcher)
        }
    }

    private object FixedNet : CallNetSource {
        override fun changes(): Flow<NetKind> = flowOf(NetKind.Wifi)
        override fun current() = NetKind.Wifi
    }

    private object QuietPrefs : CallPrefs {
        override suspend fun awaitLoaded() = Unit
        override val weakNetMode = false
        override val audioRoutePref = AudioRoutePref.Auto
    }

    private class Identity(override val myId: String) : CallIdentity {
        override val myName = myId
        override fun signedIn(): Flow<Boolean> = emptyFlow()
    }

    private object DirectRooms : CallRoomInfo {
        override fun isDirect(roomId: String) = true
        override suspend fun resolveDirect(roomId: String) = true
    }

    /** ICE list answered by this machine: a relay on loopback (unreachable) keeps host candidates only. */
    private object LoopbackIce : CallsIceApi {
        override suspend fun ice(): JsonElement = buildJsonObject {
            put("iceServers", buildJsonArray {
                add(buildJsonObject { put("urls", "turn:127.0.0.1:3478"); put("username", "test"); put("credential", "test") })
            })
        }
    }
}
