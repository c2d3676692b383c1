/*
 * Supplies the engine's signaling, RTC, audio and sound interfaces with implementations that
 * record calls or do nothing. silentEngine wires them, along with fixed network, preference,
 * identity and room answers, into one GroupCallEngine session. Tests push server events in through
 * RecordingSignaling.deliver, let the session react on their dispatcher, then read
 * RecordingSignaling.sent to see what it emitted. Each silentEngine call builds a whole engine and
 * returns its newSession(), so sessions share only the signaling, scope, dispatcher, clock and
 * navigation passed in.
 */
package ru.garsario.garsario.core.calls.engine

import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import ru.garsario.garsario.app.nav.NavRequests
import ru.garsario.garsario.core.calls.log.CallLog
import ru.garsario.garsario.core.calls.platform.DesktopCallPermissions
import ru.garsario.garsario.core.calls.platform.DesktopCallService
import ru.garsario.garsario.core.calls.platform.DesktopProximity
import ru.garsario.garsario.core.net.NetKind
import ru.garsario.garsario.core.realtime.SocketEvent
import ru.garsario.garsario.core.storage.AudioRoutePref

/** Test doubles for the engine's seams that need a device or a server: no media, no native code. */
class RecordingSignaling(override var connected: Boolean = true) : CallSignaling {
    /**
     * With no replay, tryEmit hands an event only to current subscribers and drops it when there
     * are none. The 64-slot buffer lets delivery succeed without suspending while subscribers lag.
     */
    val incoming = MutableSharedFlow<SocketEvent>(extraBufferCapacity = 64)
    /**
     * Every emit is recorded in order, whether or not connected is true.
     */
    val sent = mutableListOf<Pair<String, JsonObject>>()
    /**
     * Starts false; tests set it to true so that merge requests go out.
     */
    override var callMergeSupported = false
    override var authenticatedUserId: String? = null
    override val events: Flow<SocketEvent> get() = incoming
    override fun emit(event: String, data: JsonObject) { sent += event to data }
    /**
     * Nothing is ever buffered here, so dropping is a no-op.
     */
    override fun dropBuffered(event: String) = Unit
    fun sentNames() = sent.map { it.first }
    /**
     * Fails the test when the buffer is full, instead of losing the event silently.
     */
    fun deliver(name: String, data: JsonElement) { check(incoming.tryEmit(SocketEvent(name, data))) }
}

object SilentRtc : RtcBackend {
    /**
     * Creates a fresh SilentPeer for each user and ignores the ICE list.
     */
    override fun createPeer(userId: String, ice: List<IceServerSpec>, events: RtcPeerEvents): RtcPeer = SilentPeer()
    override suspend fun openLocalMedia(video: Boolean): RtcLocalMedia = SilentMedia()
}

class SilentPeer : RtcPeer {
    override fun addLocalTracks(media: RtcLocalMedia) = Unit
    override fun addLocalVideo(media: RtcLocalMedia) = Unit
    /**
     * Fixed SDP texts: every peer offers and answers with the same string.
     */
    override suspend fun createOffer() = "v=0 offer"
    override suspend fun createAnswer() = "v=0 answer"
    override suspend fun setLocalDescription(kind: SdpKind, sdp: String) = Unit
    override suspend fun rollback() = Unit
    override suspend fun setRemoteDescription(kind: SdpKind, sdp: String) = Unit
    override suspend fun addIceCandidate(candidate: RtcCandidate) = Unit
    override fun restartIce() = Unit
    override suspend fun stats(): List<RtcStat> = emptyList()
    override fun capAudioBitrate(bps: Int) = Unit
    override fun capVideo(bps: Int, fps: Int, scaleDown: Double) = Unit
    override fun close() = Unit
}

class SilentMedia : RtcLocalMedia {
    /**
     * Set by startScreen and cleared by stopScreen; screenSharing is derived from it.
     */
    var shared: RtcScreenSource? = null
    override val screenSharing get() = shared != null
    /**
     * Always succeeds, and remembers the source.
     */
    override suspend fun startScreen(source: RtcScreenSource): Boolean { shared = source; return true }
    override suspend fun stopScreen() { shared = null }
    override fun setAudioEnabled(enabled: Boolean) = Unit
    override fun setVideoEnabled(enabled: Boolean) = Unit
    override val videoTrack: RtcVideo? = null
    override val videoWidth: Int? = null
    override val hasVideo = false
    /**
     * Adding a camera always fails, and hasVideo stays false.
     */
    override suspend fun addCamera() = false
    override fun switchCamera() = Unit
    override fun dispose() = Unit
}

object NoAudioRoutes : CallAudioControl {
    override fun startCommMode(listener: CallAudioControl.Listener) = Unit
    override fun stopCommMode() = Unit
    override fun setSpeaker(on: Boolean) = Unit
    override fun routeReceiver() = Unit
    override fun preferBluetooth() = Unit
    override fun devices(): List<CallAudioDevice> = emptyList()
    /**
     * No device can be selected, because none is ever listed.
     */
    override fun select(id: String) = false
    override fun hasBluetoothOutput() = false
}

object NoSounds : CallSoundControl {
    override fun ringbackStart() = Unit
    override fun ringbackStop() = Unit
    override fun lostBeepStart() = Unit
    override fun lostBeepStop() = Unit
    override fun hangupTone() = Unit
}

/**
 * Created lazily once per JVM and shared by the CallLog of every session.
 */
private val testLogDir: File by lazy { Files.createTempDirectory("calls-log").toFile() }

/** A GroupCallEngine session on [dispatcher] with silent media and [signaling]; [clock] gives its time, [nav] takes its screen requests. */
fun silentEngine(signaling: CallSignaling, parent: CoroutineScope, dispatcher: CoroutineDispatcher, clock: CallClock, myId: String = "me", nav: NavRequests = NavRequests()): GroupCallEngine =
    GroupCallEngine(
        SilentRtc, signaling, NoAudioRoutes, NoSounds, DesktopCallService(), DesktopProximity(), DesktopCallPermissions(),
        object : CallNetSource {
            // The network never changes and always reads as Wifi.
            override fun changes(): Flow<NetKind> = emptyFlow()
            override fun current() = NetKind.Wifi
        },
        object : CallPrefs {
            override suspend fun awaitLoaded() = Unit
            // Weak-net tuning is off and the audio route is automatic.
            override val weakNetMode = false
            override val audioRoutePref = AudioRoutePref.Auto
        },
        object : CallIdentity {
            // The given id doubles as the display name, and signedIn never emits.
            override val myId = myId
            override val myName = myId
            override fun signedIn(): Flow<Boolean> = emptyFlow()
        },
        object : CallRoomInfo {
            // Every room is direct.
            override fun isDirect(roomId: String) = true
            override suspend fun resolveDirect(roomId: String) = true
        },
        object : CallsIceApi {
            // Answers with a bare JSON string, not an object with an iceServers array.
            override suspend fun ice(): JsonElement = JsonPrimitive("unavailable")
        },
        nav,
        CallLog({ listOf(testLogDir) }, parent, dispatcher, { java.time.LocalTime.now() }, {}),
        clock, parent, dispatcher,
    ).newSession()
