/*
 * Runs one call session. It joins a room over the signaling socket and connects to the other
 * members either through a mesh of peer connections, with offers, answers and candidates relayed
 * by the server, or through an SFU media session. After each change it publishes a full
 * CallEngineState and CallSummary snapshot. All mutable state is touched on the engine dispatcher:
 * public entry points go through main or later, and PeerEvents moves native peer callbacks there.
 * Each call is stamped with joinGen; delayed jobs, timers and callbacks compare it before acting,
 * so work left from an earlier call does nothing. The path runs launchJoin, joinNow, onEvent, and
 * ends in leaveNow and teardown.
 */
package ru.garsario.garsario.core.calls.engine

import java.time.Instant
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import ru.garsario.garsario.app.nav.CallRoute
import ru.garsario.garsario.app.nav.NavRequests
import ru.garsario.garsario.core.calls.CallSummary
import ru.garsario.garsario.core.calls.log.CallLog
import ru.garsario.garsario.core.calls.sfu.SfuClosedCode
import ru.garsario.garsario.core.calls.sfu.SfuDescriptor
import ru.garsario.garsario.core.calls.sfu.SfuMedia
import ru.garsario.garsario.core.calls.sfu.SfuNotice
import ru.garsario.garsario.core.calls.sfu.SfuRtcBackend
import ru.garsario.garsario.core.calls.sfu.SfuSocket
import ru.garsario.garsario.core.calls.sfu.SfuSource
import ru.garsario.garsario.core.calls.sfu.SfuSubscription
import ru.garsario.garsario.core.calls.sfu.SfuTopologyKind
import ru.garsario.garsario.core.calls.sfu.SfuWire
import ru.garsario.garsario.core.calls.sound.SessionCallSounds
import ru.garsario.garsario.core.di.ApplicationScope
import ru.garsario.garsario.core.net.NetKind
import ru.garsario.garsario.core.realtime.SocketEvent
import ru.garsario.garsario.core.realtime.SocketService

/**
 * Один звонок: вход в комнату через сокет, соединения с участниками (mesh через пересылку
 * сигналов сервером или Janus SFU), состояние для экрана, таймауты, смена сети, приглашения.
 * [MultiCallEngine] держит по одному такому сеансу на звонок ([newSession]).
 *
 * Socket protocol. Sent: `call:join` / `call:join-selected` ([CallSignals.join] / [CallSignals.joinSelected]),
 * `call:leave` {room}, `call:decline` ([CallSignals.decline]), `call:invite` ([CallSignals.invite]),
 * `call:signal` {room, to, data} ([CallSignals.signal]), `call:moderate`, `call:sfu136`.
 * Received (each carries `room`): `call:joined` {callId, peers:[{userId, name, avatarUrl}], invited:[…],
 * conference, conferenceControls, canModerate, sfu136?}, `call:peer-joined` {userId, name, avatarUrl},
 * `call:peer-left` {userId}, `call:signal` {from, data}, `call:invited` {invited:[…]},
 * `call:invite-declined` {userId, inviteRevision}, `call:rejected` {reason: denied|full|mine|busy, names, all},
 * `call:moderated` {action: mute|kick}, `call:moderate-error` {reason}, `call:ended`, `call:sfu136`.
 */
@Singleton
class GroupCallEngine private constructor(
    private val rtc: RtcBackend,
    private val signaling: CallSignaling,
    private val audio: CallAudioControl,
    private val soundPlayer: CallSoundControl,
    private val callService: CallServiceControl,
    private val proximity: ProximityControl,
    private val permissions: CallPermissionsGate,
    internal val net: CallNetSource,
    private val prefs: CallPrefs,
    private val identity: CallIdentity,
    internal val rooms: CallRoomInfo,
    private val iceApi: CallsIceApi,
    internal val nav: NavRequests,
    internal val log: CallLog,
    internal val clock: CallClock,
    private val parent: CoroutineScope,
    private val dispatcher: CoroutineDispatcher,
    private val sounds: SessionCallSounds,
) : CallEngine {

    /**
     * Injected entry point: it wraps the shared sound control in a fresh SessionCallSounds, while
     * the private constructor lets newSession pass a session sounds object taken from the existing
     * one.
     */
    @Inject
    constructor(
        rtc: RtcBackend,
        signaling: CallSignaling,
        audio: CallAudioControl,
        sounds: CallSoundControl,
        callService: CallServiceControl,
        proximity: ProximityControl,
        permissions: CallPermissionsGate,
        net: CallNetSource,
        prefs: CallPrefs,
        identity: CallIdentity,
        rooms: CallRoomInfo,
        iceApi: CallsIceApi,
        nav: NavRequests,
        log: CallLog,
        clock: CallClock,
        @ApplicationScope parent: CoroutineScope,
        @CallMainDispatcher dispatcher: CoroutineDispatcher,
    ) : this(
        rtc, signaling, audio, sounds, callService, proximity, permissions, net, prefs, identity, rooms,
        iceApi, nav, log, clock, parent, dispatcher, SessionCallSounds(sounds),
    )

    /** Выбранные участники звонка ([startSelectedCall]); пустой список — обычный вход в комнату. */
    data class SelectedJoin(val userIds: List<String> = emptyList())

    /** Участник комнаты по данным сервера. */
    private class Member(val name: String?, val avatarUrl: String?)

    /**
     * The SupervisorJob is a child of the application scope's Job, so session jobs end with that
     * scope, but one failing job does not cancel the others. Uncaught errors go to an
     * UncaughtCallHandler built with this engine.
     */
    private val scope = CoroutineScope(SupervisorJob(parent.coroutineContext[Job]) + dispatcher + UncaughtCallHandler(this))
    /**
     * Each publish replaces the whole snapshot; outside code only sees the read-only StateFlow
     * views.
     */
    private val mutableState = MutableStateFlow(CallEngineState())
    override val state: StateFlow<CallEngineState> = mutableState.asStateFlow()
    private val mutableSummary = MutableStateFlow(CallSummary())
    override val summary: StateFlow<CallSummary> = mutableSummary.asStateFlow()

    // ── сеанс ──────────────────────────────────────────────────────────────────
    internal var active = false
    internal var initiator = false
    internal val peers = LinkedHashMap<String, PeerConn>()
    /**
     * Set by the first connected peer or SFU connection. It stops the ring timeout and ringback,
     * and it decides between the start-failed and dropped error texts.
     */
    internal var talkStartedAt: Long? = null
    /**
     * Set when call:joined first arrives; until then the ack deadline can fail the call, and
     * afterwards another call:joined is treated as a rejoin.
     */
    internal var serverAckAt: Long? = null
    internal var lastError: String? = null
    internal var ringTimeout: Job? = null
    internal var phaseTimer: Job? = null
    /**
     * Raised by launchJoin and by teardown; any job holding an older value treats itself as stale.
     * For example, a call joined with generation 3 and then left raises it to 4, so that call's
     * pending ack check sees 4 and does nothing.
     */
    internal var joinGen = 0
    internal var invitationTimer: Job? = null
    internal val invitations = ConferenceInvitations()

    private var roomId: String? = null
    private var callId: String? = null
    private var title: String? = null
    private var video = false
    private var direct = false
    /**
     * A fresh random id per join; emitJoin and the SFU descriptors need it and do nothing without
     * it.
     */
    private var attemptId: String? = null
    private var media: RtcLocalMedia? = null
    /**
     * Replaced by the servers loaded in joinNow, or by the fallback list when loading fails or
     * times out.
     */
    private var ice: List<IceServerSpec> = IceServers.FALLBACK
    /**
     * Room members by user id, with the name and avatar the server sent; in SFU mode the published
     * participants and subscriptions are built from this map, not from peers.
     */
    private val members = LinkedHashMap<String, Member>()
    /**
     * Collectors that live for one call; teardown cancels and clears them.
     */
    private val sessionJobs = ArrayList<Job>()
    private var muted = false
    private var cameraOff = false
    private var speakerOn = false
    private var audioDevices: List<CallAudioDevice> = emptyList()
    private var screenOpen = false
    private var pickPeers = false
    private var pickingPeers = false
    private var onHold = false
    /**
     * When false, local audio and video and remote audio are all switched off by applyTransmission
     * while the call stays up.
     */
    private var transmission = true
    private var roomEvents = false
    private var conference = false
    private var conferenceControls = false
    private var canModerate = false
    private var moderationError: String? = null
    private var participantVolumes: Map<String, Float> = emptyMap()
    /**
     * A second incoming call offered while this one runs; acceptWaiting leaves the current call
     * before joining it.
     */
    private var waiting: WaitingCall? = null
    private var phase = CallPhase.Reaching
    /**
     * Time of the last phase change; refreshPhase uses it to keep each phase for at least
     * PHASE_MIN_INTERVAL_MS.
     */
    private var phaseAt: Long? = null
    private var netKind: NetKind? = null
    /**
     * When the network was lost and when it last switched; both go to CallRules.netTroubleCause
     * for the published state.
     */
    private var netNoneSince: Long? = null
    private var netSwitchAt: Long? = null
    /**
     * Limits the connect tone on the mesh path to once per call, even when peers reconnect.
     */
    private var connectToned = false
    private val weakHub = WeakNetHub()
    private val localMeter = VoiceMeter()
    /**
     * SFU state: the socket captured at join, the media session once it has started, and the
     * per-user video tracks and active speakers taken from its notices. While sfu is set, publish
     * uses these instead of peers.
     */
    private var sfuSocket: SfuSocket? = null
    private var sfu: SfuMedia? = null
    private val sfuVideos = HashMap<String, RtcVideo>()
    private val sfuSpeakers = HashSet<String>()

    /** Новый сеанс с теми же зависимостями; звуки сеансов делят один плеер. */
    fun newSession(): GroupCallEngine = GroupCallEngine(
        rtc, signaling, audio, soundPlayer, callService, proximity, permissions, net, prefs, identity, rooms,
        iceApi, nav, log, clock, parent, dispatcher, sounds.newSession(),
    )

    /** Runs [block] on the engine dispatcher; synchronously when already there. */
    private fun main(block: () -> Unit) {
        // When a dispatch is needed, the block is launched on scope and runs later, so callers see
        // none of its effects when main returns.
        if (dispatcher.isDispatchNeeded(EmptyCoroutineContext)) scope.launch { block() } else block()
    }

    private fun later(block: suspend CoroutineScope.() -> Unit): Job = scope.launch(block = block)

    // ── CallApi ────────────────────────────────────────────────────────────────

    override fun startCall(chatId: String, title: String, video: Boolean, direct: Boolean) {
        // The three start variants differ only in the minimized flag, the direct flag and the
        // selected ids they pass to startOutgoingCall.
        later { startOutgoingCall(this@GroupCallEngine, false, chatId, video, title, direct, SelectedJoin()) }
    }

    override fun startSelectedCall(chatId: String, title: String, video: Boolean, userIds: List<String>, minimized: Boolean) {
        later { startOutgoingCall(this@GroupCallEngine, minimized, chatId, video, title, false, SelectedJoin(userIds)) }
    }

    override fun startCallMinimized(chatId: String, title: String, video: Boolean, direct: Boolean) {
        later { startOutgoingCall(this@GroupCallEngine, true, chatId, video, title, direct, SelectedJoin()) }
    }

    /**
     * Reopens the call route only for a running call; the route receives the inverse of initiator.
     */
    override fun openCallScreen() = main {
        val room = roomId ?: return@main
        if (!active) return@main
        nav.open(CallRoute(room, title.orEmpty(), video, !initiator, direct))
    }

    override fun acceptIncoming(roomId: String, callerName: String, video: Boolean, direct: Boolean?) {
        later { acceptIncoming(roomId, direct, video, callerName) }
    }

    override fun declineIncoming(roomId: String) = main {
        // declineIncoming passes true to CallSignals.decline, while missIncoming passes false for
        // the same room.
        signaling.emit("call:decline", CallSignals.decline(roomId, true))
    }

    override fun missIncoming(roomId: String) = main {
        signaling.emit("call:decline", CallSignals.decline(roomId, false))
    }

    override fun offerWaitingCall(roomId: String, callId: String?, callerName: String, video: Boolean) =
        offerWaitingCaller(roomId, callId, callerName, video, null)

    override fun offerWaitingCaller(roomId: String, callId: String?, callerName: String, video: Boolean, callerId: String?) = main {
        // A waiting call for the room already in progress is ignored.
        if (roomId == this.roomId) return@main
        waiting = WaitingCall(roomId, callId.orEmpty(), callerName, video, callerId)
        publish()
    }

    override fun invite(userIds: List<String>) = main {
        val room = roomId ?: return@main
        if (!active || userIds.isEmpty()) return@main
        // The invite carries the call title, or this user's name when the call has none.
        signaling.emit("call:invite", CallSignals.invite(room, userIds, title ?: identity.myName.orEmpty(), video))
        log.add("приглашены ${userIds.size}")
    }

    override fun hangUp() = leave()

    // ── CallEngine ─────────────────────────────────────────────────────────────

    override fun join(roomId: String, video: Boolean, title: String?, initiator: Boolean, direct: Boolean) = main {
        // The call screen joins the call the engine already runs: nothing restarts then.
        if (active && roomId == this.roomId) {
            publish()
            return@main
        }
        // A call to another room is left first, so one session never holds two rooms.
        finishPreviousCall(roomId)
        launchJoin(roomId, video, title, initiator, direct)
    }

    override fun leave() = main { leaveNow() }

    override fun disposeSession() = main {
        leaveNow()
        sounds.retire()
    }

    override fun toggleMute() = main {
        // The mute state reaches three places: local tracks through applyTransmission, the SFU
        // source in a background job, and a media signal to every member.
        muted = !muted
        applyTransmission()
        later { sfu?.updateSource(!muted, hasVideoOut()) }
        signalAll(CallSignals.media(muted, cameraOff))
        publish()
    }

    override fun moderate(userId: String, action: String) = main {
        val room = roomId ?: return@main
        val call = callId ?: return@main
        moderationError = null
        signaling.emit("call:moderate", CallSignals.moderate(room, call, userId, action))
        publish()
    }

    override fun setParticipantVolume(userId: String, volume: Float) = main {
        // Volumes are stored so that peers created later by ensurePeer and an SFU session started
        // later by startSfu receive them too.
        participantVolumes = participantVolumes + (userId to volume)
        peers[userId]?.pc?.setRemoteVolume(volume)
        later { sfu?.setParticipantVolume(userId, volume.toDouble()) }
        publish()
    }

    override fun resetParticipantVolumes() = main {
        // Only users with a stored volume are reset to 1; the map is read before it is cleared.
        val users = participantVolumes.keys
        participantVolumes = emptyMap()
        for (id in users) {
            peers[id]?.pc?.setRemoteVolume(1f)
            later { sfu?.setParticipantVolume(id, 1.0) }
        }
        publish()
    }

    override fun toggleCamera() = main {
        val m = media ?: return@main
        // Without a video track the camera is opened first through enableVideoNow; otherwise this
        // only toggles the existing track.
        if (!m.hasVideo) {
            later { enableVideoNow() }
            return@main
        }
        cameraOff = !cameraOff
        applyTransmission()
        later { sfu?.updateSource(!muted, hasVideoOut()) }
        signalAll(CallSignals.media(muted, cameraOff))
        publish()
    }

    override fun enableVideo() = main { later { enableVideoNow() } }

    override fun enableVideoForRoom(roomId: String, callId: String?) = main {
        if (roomId == this.roomId) later { enableVideoNow() }
    }

    override fun switchCamera() = main { media?.switchCamera() }

    override fun cycleAudioRoute() = main {
        speakerOn = !speakerOn
        audio.setSpeaker(speakerOn)
        publish()
    }

    /**
     * Runs on the engine dispatcher and refreshes the device list even when the selection fails,
     * then returns audio.select's result.
     */
    override suspend fun selectAudioDevice(id: String): Boolean = withContext(dispatcher) {
        val ok = audio.select(id)
        refreshDevicesNow()
        ok
    }

    override fun refreshAudioDevices() = main { refreshDevicesNow() }

    override fun setHold(on: Boolean) = main {
        // Repeating the current hold state does nothing, so peers are never signalled twice.
        if (!active || onHold == on) return@main
        onHold = on
        applyTransmission()
        sfu?.setHold(on)
        signalAll(CallSignals.hold(on))
        log.add(if (on) "звонок на удержании" else "удержание снято")
        publish()
    }

    override fun acceptWaiting() = main {
        val w = waiting ?: return@main
        waiting = null
        // waiting is cleared before leaving, and the waiting call is joined in a separate job once
        // the current one has been torn down.
        leaveNow()
        later { acceptWaiting(w) }
    }

    override fun declineWaiting() = main {
        val w = waiting ?: return@main
        waiting = null
        signaling.emit("call:decline", CallSignals.decline(w.roomId, true, w.callId))
        publish()
    }

    override fun cancelWaitingCall(roomId: String) = main {
        if (waiting?.roomId != roomId) return@main
        waiting = null
        publish()
    }

    override fun setScreenOpen(open: Boolean) = main {
        screenOpen = open
        publish()
    }

    override fun pickPeersShown() = main {
        pickPeers = false
        publish()
    }

    override fun setPickingPeers(open: Boolean) = main {
        pickingPeers = open
        // While the picker is open nobody is rung, so the ring timeout waits for it.
        if (open) {
            ringTimeout?.cancel()
            ringTimeout = null
        } else if (active && talkStartedAt == null) {
            armRing()
        }
    }

    override fun markInvited(people: List<InvitedPeer>) = main {
        val now = clock.now()
        // Marked locally, these invites stay fenced until the server reports a newer revision, so
        // an older server snapshot cannot override them.
        for (p in people) invitations.update(p, now, local = true)
        scheduleInvitations()
        publish()
    }

    override suspend fun screenSources(): List<RtcScreenSource> = rtc.screenSources()

    override fun startScreenShare(source: RtcScreenSource) = main { later { startScreenShareCall(this@GroupCallEngine, source) } }

    override fun stopScreenShare() = main { later { stopScreenShareCall(this@GroupCallEngine) } }

    override fun setScreenClickMarkers(enabled: Boolean) = main {
        media?.screenClickMarkers = enabled
        publish()
    }

    /**
     * Also switches the session's call sounds, so a session without transmission plays nothing and
     * sends nothing.
     */
    override fun allowTransmission(allowed: Boolean) = main {
        transmission = allowed
        sounds.enable(allowed)
        applyTransmission()
        publish()
    }

    override fun requireRoomEvents(required: Boolean) = main { roomEvents = required }

    // ── вход в комнату ─────────────────────────────────────────────────────────

    /** Ends whatever call this session runs before another one starts. */
    internal fun finishPreviousCall(roomId: String) {
        if (!active) return
        log.add("новый звонок в $roomId — завершаем прежний в ${this.roomId}")
        leaveNow()
    }

    internal fun launchJoin(
        room: String,
        video: Boolean,
        title: String?,
        initiator: Boolean,
        direct: Boolean,
        selected: SelectedJoin = SelectedJoin(),
    ) {
        // Stamp for this call; joinNow, its ack deadline and the peer callbacks compare joinGen
        // against it.
        val generation = ++joinGen
        resetSession()
        active = true
        roomId = room
        this.title = title
        this.video = video
        this.direct = direct
        this.initiator = initiator
        attemptId = UUID.randomUUID().toString()
        phaseAt = clock.now()
        // The network kind is read once for logging and for the ack deadline text; a failing read
        // leaves it null.
        netKind = runCatching { net.current() }.getOrNull()
        log.add("звонок: room=$room video=$video initiator=$initiator direct=$direct" +
            if (selected.userIds.isNotEmpty()) " выбрано ${selected.userIds.size}" else "")
        // Room events are collected before anything is sent, so the server's answer is never missed.
        sessionJobs += scope.launch(start = CoroutineStart.UNDISPATCHED) { signaling.events.collect(SubscribeEventsCollector(this@GroupCallEngine)) }
        sessionJobs += scope.launch { net.changes().collect(NetWatchCollector(this@GroupCallEngine, Ref.BooleanRef().apply { element = true })) }
        sessionJobs += scope.launch { identity.signedIn().collect(SignedInCollector(this@GroupCallEngine)) }
        sessionJobs += scope.launch { watchLevels() }
        // Ringback plays only for the caller; audio comm mode and the call service start before
        // the server answers.
        if (initiator) sounds.ringbackStart()
        audio.startCommMode(audioListener)
        callService.start(title, video, clock.now())
        publish()
        // Joining continues in a separate job, so the state with active=true is published at once.
        later { joinNow(generation, room, selected) }
    }

    /**
     * Each suspension can outlive the call, so current() is checked after permissions, media and
     * ICE loading; a stale run disposes the media it opened and sends nothing.
     */
    private suspend fun joinNow(generation: Int, room: String, selected: SelectedJoin) {
        fun current() = active && joinGen == generation
        if (!permissions.ensure(video)) {
            if (current()) fail(CallRules.ERR_NO_PERMISSIONS)
            return
        }
        prefs.awaitLoaded()
        val opened = try {
            rtc.openLocalMedia(video)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // A camera that does not open leaves the call audio-only; only a missing microphone ends it.
            log.add("медиа не открылись: $e")
            if (!video) null else runCatching { rtc.openLocalMedia(false) }.getOrNull()?.also { cameraOff = true; lastError = CallRules.deviceError(e) }
        }
        // Null here means no microphone, whichever branch produced it.
        if (opened == null) {
            if (current()) fail(CallRules.deviceError(RtcException("микрофон не открылся")))
            return
        }
        // The call may have ended or restarted while the devices were opening; the media then
        // belongs to no call and is disposed here.
        if (!current()) {
            opened.dispose()
            return
        }
        media = opened
        // A pinned camera background applies from the start of every call.
        opened.cameraEffects?.beginCall()
        applyTransmission()
        // ICE loading gets LOAD_TIMEOUT_MS; a timeout, a failing request and an unparsable answer
        // all fall back to IceServers.FALLBACK.
        ice = withTimeoutOrNull(IceServers.LOAD_TIMEOUT_MS) { runCatching { IceServers.parse(iceApi.ice()) }.getOrNull() } ?: IceServers.FALLBACK
        if (!current()) return
        emitJoin(room, selected)
        // Ack deadline: if call:joined has not arrived within ACK_DEADLINE_MS, the call fails with
        // a text chosen by initiator and by whether there is no network.
        later {
            delay(CallRules.ACK_DEADLINE_MS)
            if (current() && serverAckAt == null) {
                fail(CallRules.ackDeadlineError(initiator, netKind == NetKind.None))
            }
        }
        armRing()
        publish()
    }

    /**
     * Sends the join either through the SFU socket or as a plain socket event; without attemptId
     * nothing is sent.
     */
    private fun emitJoin(room: String, selected: SelectedJoin) {
        val attempt = attemptId ?: return
        val generation = joinGen
        val event = if (selected.userIds.isEmpty()) "call:join" else "call:join-selected"
        val payload = if (selected.userIds.isEmpty()) {
            CallSignals.join(room, identity.myName, video, initiator)
        } else {
            CallSignals.joinSelected(room, identity.myName, video, attempt, selected.userIds)
        }
        // Group calls offer the SFU path; the server answers with the topology it picked.
        sfuSocket = (signaling as? SocketCallSignaling)?.captureSfu(!direct, attempt)
        // The SFU socket gets a predicate that is true only while this join's generation is
        // current; when there is no socket, or its join returns anything but true, the event goes
        // out over plain signaling.
        val sent = sfuSocket?.join(event, payload) { active && joinGen == generation }
        if (sent != true) signaling.emit(event, payload)
    }

    /**
     * Restarts the ring timeout, with the outgoing or incoming limit depending on initiator; it is
     * skipped while the peer picker is open.
     */
    private fun armRing() {
        if (pickingPeers) return
        ringTimeout?.cancel()
        ringTimeout = later {
            armRingTimeout(if (initiator) CallRules.RING_TIMEOUT_OUTGOING_MS else CallRules.RING_TIMEOUT_INCOMING_MS)
        }
    }

    // ── события комнаты ────────────────────────────────────────────────────────

    internal suspend fun onEvent(event: SocketEvent) {
        // Socket connect and disconnect events are handled for any session; call events only for
        // an active session and only when they carry its room.
        when (event.name) {
            SocketService.EVENT_SOCKET_CONNECTED -> {
                // The server forgot us with the old connection: the room is joined again.
                if (active && serverAckAt != null) roomId?.let { emitJoin(it, SelectedJoin()) }
                refreshPhase()
                return
            }
            SocketService.EVENT_SOCKET_DISCONNECTED -> {
                refreshPhase()
                return
            }
        }
        // Events that are not call events, that lack an object payload, or that belong to another
        // room or an idle session are dropped here.
        if (!event.name.startsWith("call:")) return
        val data = event.data as? JsonObject ?: return
        val room = roomId ?: return
        if (!active || data.str("room") != room) return
        when (event.name) {
            "call:joined" -> onJoined(data)
            "call:peer-joined" -> data.str("userId")?.let { onPeerJoined(it, data.str("name"), data.str("avatarUrl")) }
            "call:peer-left" -> data.str("userId")?.let { onPeerLeft(it) }
            "call:signal" -> {
                val from = data.str("from") ?: return
                data.obj("data")?.let { onSignal(from, it) }
            }
            "call:invited" -> {
                val now = clock.now()
                // Server invite lists skip users already in the room; the rest are merged into
                // invitations and the expiry timer is rescheduled.
                CallSignals.invitedFrom(data["invited"]).forEach { if (it.id !in members) invitations.update(it, now) }
                scheduleInvitations()
            }
            "call:invite-declined" -> data.str("userId")?.let {
                // The result of decline is not used; the state is refreshed and published whatever
                // it returns.
                invitations.decline(it, data.strictLong("inviteRevision"), clock.now())
                scheduleInvitations()
            }
            "call:rejected" -> {
                // A busy reason without all means only some invitees are busy, so the call goes on
                // showing the busy text. Busy for all ends the call with the busy tone in place of
                // the hang-up tone. Any other reason ends it with a fixed text.
                val busy = data.str("reason") == "busy"
                val names = data.arr("names")?.mapNotNull { (it as? JsonPrimitive)?.content }.orEmpty()
                when {
                    busy && !data.isTrue("all") -> lastError = CallRules.busyText(names, false)
                    busy -> { sounds.busyTone(); fail(CallRules.busyText(names, true), tone = false) }
                    else -> fail(when (data.str("reason")) {
                        "full" -> CallRules.ERR_FULL
                        "mine" -> CallRules.ERR_MINE
                        else -> CallRules.ERR_DENIED
                    })
                }
            }
            "call:moderated" -> when (data.str("action")) {
                "mute" -> if (!muted) toggleMute()
                "kick" -> fail("Вас исключили из звонка")
            }
            "call:moderate-error" -> moderationError = data.str("reason") ?: "failed"
            "call:ended" -> {
                log.add("сервер завершил звонок")
                // call:ended returns before the shared refresh, because leaveNow already
                // publishes.
                leaveNow()
                return
            }
            "call:sfu136" -> onSfuWire(data)
            else -> return
        }
        // Every handled call event ends with a phase refresh and a published state.
        refreshPhase()
        publish()
    }

    private suspend fun onJoined(data: JsonObject) {
        // A call:joined that arrives after the first ack is a rejoin, for example after the socket
        // reconnected. It only reconnects members missing from peers while no SFU session exists,
        // and it changes no call data.
        if (serverAckAt != null && callId != null) {
            // A repeated join after a reconnect: peers that we lost are offered to again.
            data.arr("peers")?.forEach { p -> (p as? JsonObject)?.str("userId")?.let { if (it !in peers && sfu == null) connectTo(it, p.str("name"), p.str("avatarUrl")) } }
            return
        }
        // First ack: records the time, the call id and the conference flags from the server, then
        // merges the invite list.
        serverAckAt = clock.now()
        callId = data.str("callId")
        conference = data.isTrue("conference")
        conferenceControls = data.isTrue("conferenceControls")
        canModerate = data.isTrue("canModerate")
        val now = clock.now()
        CallSignals.invitedFrom(data["invited"]).forEach { invitations.update(it, now) }
        scheduleInvitations()
        // Entries without userId or with this user's id are dropped, which is what the !! reads
        // below rely on.
        val existing = data.arr("peers").orEmpty().mapNotNull { it as? JsonObject }
            .filter { it.str("userId") != null && it.str("userId") != identity.myId }
        log.add("сервер принял вход: call=$callId, в комнате ${existing.size}")
        // Nobody answers a group call that rings no one: the caller picks whom to call.
        pickPeers = initiator && !direct && existing.isEmpty() && invitations.visible(now).isEmpty()
        // An SFU descriptor embedded in the join answer switches the call to the SFU; if there is
        // none, or startSfu fails, the mesh path below runs.
        val descriptor = data["sfu136"]?.let { sfuDescriptor(it, embedded = true) }
        if (descriptor != null && startSfu(descriptor)) {
            // In SFU mode members are recorded without peer connections, and the subscription
            // covers them.
            existing.forEach { members[it.str("userId")!!] = Member(it.str("name"), it.str("avatarUrl")) }
            subscribeSfu()
            return
        }
        // The newcomer offers to everyone already in the room.
        for (p in existing) connectTo(p.str("userId")!!, p.str("name"), p.str("avatarUrl"))
    }

    /**
     * Used for members already in the room: this side creates the peer and sends the offer.
     */
    private suspend fun connectTo(userId: String, name: String?, avatarUrl: String?) {
        members[userId] = Member(name, avatarUrl)
        ensurePeer(userId, name)
        offerTo(userId, restart = false)
    }

    private fun onPeerJoined(userId: String, name: String?, avatarUrl: String?) {
        // An echo of this user is ignored. A member who joins closes their invitation and, on the
        // mesh path, gets a peer that waits for the newcomer's offer.
        if (userId == identity.myId) return
        members[userId] = Member(name, avatarUrl)
        invitations.accepted(userId)
        log.add("вошёл $userId")
        if (sfu != null) {
            subscribeSfu()
            return
        }
        // The one who joins offers; this side waits for its offer.
        ensurePeer(userId, name)
    }

    private fun onPeerLeft(userId: String) {
        members.remove(userId)
        sfuVideos.remove(userId)
        peers.remove(userId)?.let { closePeer(it) }
        log.add("вышел $userId")
        if (sfu != null) subscribeSfu()
        // A one-to-one call ends when the other side leaves; a group call waits for others.
        if (members.isEmpty() && (direct || talkStartedAt != null)) {
            if (direct) {
                leaveNow()
            } else {
                // The group case waits EMPTY_ROOM_MS and leaves only if the same call is still
                // running and still empty, so a quick rejoin keeps the call.
                val generation = joinGen
                later {
                    delay(CallRules.EMPTY_ROOM_MS)
                    if (active && joinGen == generation && members.isEmpty()) leaveNow()
                }
            }
        }
    }

    // ── сигналы собеседникам ───────────────────────────────────────────────────

    private fun signal(userId: String, data: JsonObject) {
        // The server relays the data to the one user named by userId; signalAll sends to every
        // member and does nothing for an inactive session.
        signaling.emit("call:signal", CallSignals.signal(roomId, userId, data))
    }

    private fun signalAll(data: JsonObject) {
        if (!active) return
        for (id in members.keys) signal(id, data)
    }

    /**
     * The media, netstate, hold and need-offer signals are ignored for users without a peer;
     * offers and candidates create the peer.
     */
    private suspend fun onSignal(from: String, data: JsonObject) {
        when (data.str("type")) {
            "offer" -> data.str("sdp")?.let { onOffer(from, it) }
            "answer" -> data.str("sdp")?.let { onAnswer(from, it) }
            "candidate" -> CallSignals.parseCandidate(data.obj("candidate"))?.let { onCandidate(from, it) }
            "media" -> peers[from]?.let {
                it.remoteMuted = data.isTrue("muted")
                it.remoteCameraOff = data.isTrue("camOff")
            }
            "netstate" -> peers[from]?.remoteRecovering = data.str("state") == "recovering"
            "hold" -> peers[from]?.remoteHold = data.isTrue("on")
            "need-offer" -> if (peers[from] != null) offerTo(from, restart = data.isTrue("ice"))
        }
    }

    /**
     * Returns the existing connection if there is one. A new connection gets the local tracks, the
     * current remote-audio setting, the stored volume and a weak-network monitor, all before it is
     * stored.
     */
    private fun ensurePeer(userId: String, name: String?): PeerConn {
        peers[userId]?.let { return it }
        // The callbacks are stamped with the current joinGen, so they go quiet once the call ends.
        val pc = rtc.createPeer(userId, ice, PeerEvents(userId, joinGen))
        val conn = PeerConn(pc, name)
        media?.let { pc.addLocalTracks(it) }
        pc.setRemoteAudioEnabled(transmission && !onHold)
        participantVolumes[userId]?.let { pc.setRemoteVolume(it) }
        conn.monitor = WeakNetMonitor(pc, prefs.weakNetMode, weakHub) { log.add("$userId: $it") }.also { it.start(scope) }
        peers[userId] = conn
        return conn
    }

    /**
     * The monitor and the recovery timer are stopped before closing, so neither acts on a closed
     * connection.
     */
    private fun closePeer(conn: PeerConn) {
        conn.monitor?.stop()
        conn.recoveryTimer?.cancel()
        conn.pc.close()
    }

    /**
     * awaitingAnswer is set before the offer is created so that onOffer can detect crossing
     * offers; a failure clears it again. A restart records its time, which recoverPeer uses to
     * space out restarts.
     */
    private suspend fun offerTo(userId: String, restart: Boolean) {
        val conn = peers[userId] ?: return
        try {
            if (restart) {
                conn.pc.restartIce()
                conn.lastIceRestartAt = clock.now()
            }
            conn.awaitingAnswer = true
            val sdp = tuned(conn.pc.createOffer())
            conn.pc.setLocalDescription(SdpKind.Offer, sdp)
            signal(userId, CallSignals.offer(sdp))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            conn.awaitingAnswer = false
            log.add("$userId: offer не создан: $e")
        }
    }

    private suspend fun onOffer(from: String, sdp: String) {
        val conn = ensurePeer(from, members[from]?.name)
        // Both sides offered at once: the impolite one keeps its offer, the polite one gives way.
        if (conn.awaitingAnswer) {
            // The impolite side drops the incoming offer and keeps waiting for the answer to its
            // own; the polite side rolls back its offer, ignoring a rollback that fails.
            if (!CallRules.polite(identity.myId, from)) return
            runCatching { conn.pc.rollback() }
            conn.awaitingAnswer = false
        }
        // Once the remote offer is set, queued candidates are applied, then the answer, the
        // current media state and, when on hold, the hold state go back to the sender.
        try {
            conn.pc.setRemoteDescription(SdpKind.Offer, sdp)
            conn.remoteSet = true
            drainCandidates(conn)
            val answer = tuned(conn.pc.createAnswer())
            conn.pc.setLocalDescription(SdpKind.Answer, answer)
            signal(from, CallSignals.answer(answer))
            signal(from, CallSignals.media(muted, cameraOff))
            if (onHold) signal(from, CallSignals.hold(true))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            log.add("$from: offer не принят: $e")
            // A rejected offer arms a watchdog for this peer instead of ending the call.
            conn.recoveryTimer?.cancel()
            conn.recoveryTimer = later { armWatchdog(CallRules.WATCHDOG_ANSWER_FAILED_MS, from) }
        }
    }

    private suspend fun onAnswer(from: String, sdp: String) {
        val conn = peers[from] ?: return
        // An answer that matches no outstanding offer is ignored, for example one that arrives
        // after this side rolled back.
        if (!conn.awaitingAnswer) return
        try {
            conn.pc.setRemoteDescription(SdpKind.Answer, sdp)
            conn.awaitingAnswer = false
            conn.remoteSet = true
            drainCandidates(conn)
            signal(from, CallSignals.media(muted, cameraOff))
            if (onHold) signal(from, CallSignals.hold(true))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            log.add("$from: answer не принят: $e")
        }
    }

    private suspend fun onCandidate(from: String, candidate: RtcCandidate) {
        // A candidate can arrive before the offer; it creates the peer and is queued until a
        // remote description is set.
        val conn = peers[from] ?: ensurePeer(from, members[from]?.name)
        if (!conn.remoteSet) {
            conn.pending += candidate
            return
        }
        runCatching { conn.pc.addIceCandidate(candidate) }.onFailure { log.add("$from: кандидат не принят: $it") }
    }

    private suspend fun drainCandidates(conn: PeerConn) {
        // The queue is copied and cleared first; a candidate that fails to apply is skipped
        // without logging.
        val queued = conn.pending.toList()
        conn.pending.clear()
        for (c in queued) runCatching { conn.pc.addIceCandidate(c) }
    }

    /**
     * In weak-network mode every SDP this side sends is passed through tuneOpusForWeakNet with
     * weakHub's sdpPtime.
     */
    private fun tuned(sdp: String): String = if (prefs.weakNetMode) tuneOpusForWeakNet(sdp, weakHub.sdpPtime) else sdp

    /** Native callbacks of one peer, moved onto the engine's dispatcher. */
    private inner class PeerEvents(private val userId: String, private val generation: Int) : RtcPeerEvents {
        private fun on(block: suspend (PeerConn) -> Unit) {
            scope.launch {
                // Callbacks from an earlier call, or for a peer that has been removed, are
                // dropped.
                if (joinGen != generation) return@launch
                peers[userId]?.let { block(it) }
            }
        }

        override fun onIceCandidate(candidate: RtcCandidate) = on { signal(userId, CallSignals.candidate(candidate)) }

        /**
         * Only a non-null video marks the peer as having video; other tracks just republish.
         */
        override fun onRemoteTrack(video: RtcVideo?) = on {
            if (video != null) {
                it.videoTrack = video
                it.hasVideo = true
            }
            publish()
        }

        override fun onIceConnectionState(logName: String) = Unit

        override fun onIceGatheringState(logName: String) = Unit

        override fun onConnectionState(state: RtcState) = on { onPeerState(userId, it, state) }

        override fun onSignalingState(state: RtcSignalingState) = on { it.signalingState = state }
    }

    /**
     * The first Connected of any peer starts talk time, stops ringing and updates the call
     * service. Disconnected gives the peer a watchdog period, and Failed starts recovery right
     * away.
     */
    private fun onPeerState(userId: String, conn: PeerConn, state: RtcState) {
        conn.connState = state
        log.add("$userId: ${state.logName}")
        when (state) {
            RtcState.Connected -> {
                conn.everConnected = true
                conn.recoveryTimer?.cancel()
                conn.recoveryTimer = null
                conn.restarting = false
                conn.monitor?.forgetSilence()
                if (talkStartedAt == null) {
                    talkStartedAt = clock.now()
                    ringTimeout?.cancel()
                    ringTimeout = null
                    sounds.ringbackStop()
                    callService.update(title, video, talkStartedAt!!)
                }
                if (!connectToned) {
                    connectToned = true
                    sounds.connectTone()
                }
                sounds.lostBeepStop()
            }
            RtcState.Disconnected -> {
                conn.recoveryTimer?.cancel()
                conn.recoveryTimer = later { armWatchdog(CallRules.WATCHDOG_DISCONNECTED_MS, userId) }
            }
            RtcState.Failed -> {
                conn.recoveryTimer?.cancel()
                later { recoverPeer(userId) }
            }
            else -> Unit
        }
        refreshPhase()
        publish()
    }

    /** Brings a peer back after its connection stalled: a fresh offer with an ICE restart. */
    internal suspend fun recoverPeer(userId: String) {
        val conn = peers[userId] ?: return
        if (!active || conn.connState == RtcState.Connected) return
        val now = clock.now()
        val last = conn.lastIceRestartAt
        // A peer gets at most one ICE restart per ICE_RESTART_MIN_INTERVAL_MS; a request that
        // comes sooner only re-arms a watchdog with WATCHDOG_RETRY_MS.
        if (last != null && now - last < CallRules.ICE_RESTART_MIN_INTERVAL_MS) {
            conn.recoveryTimer = later { armWatchdog(CallRules.WATCHDOG_RETRY_MS, userId) }
            return
        }
        conn.restarting = true
        log.add("$userId: восстанавливаем соединение")
        // The polite side asks for the offer, so both sides never restart at once.
        if (CallRules.polite(identity.myId, userId)) {
            // The polite side records the restart time when it asks, since the other side's offer
            // will carry the restart.
            conn.lastIceRestartAt = now
            signal(userId, CallSignals.needOffer())
        } else {
            offerTo(userId, restart = true)
        }
        conn.recoveryTimer = later { armWatchdog(CallRules.WATCHDOG_AFTER_SOFT_MS, userId) }
        refreshPhase()
    }

    // ── SFU ────────────────────────────────────────────────────────────────────

    private fun sfuDescriptor(value: JsonElement, embedded: Boolean) = runCatching {
        // A missing room, call id or attemptId, and any parse error, all yield null through
        // runCatching; embedded chooses between a descriptor inside call:joined and a standalone
        // topology event.
        val room = roomId!!
        val call = callId ?: (value as? JsonObject)?.str("callId")!!
        if (embedded) SfuWire.descriptor(value, room, call, attemptId!!) else SfuWire.topology(value, room, call, attemptId!!)
    }.getOrNull()

    private suspend fun startSfu(descriptor: SfuDescriptor): Boolean {
        // A session starts only for a Janus topology and only once, and only with an SFU socket, a
        // backend that supports SFU and opened local media.
        if (descriptor.kind != SfuTopologyKind.Janus || sfu != null) return false
        val socket = sfuSocket ?: return false
        val backend = rtc as? SfuRtcBackend ?: return false
        val m = media ?: return false
        // SFU notices are relaunched on scope, so onSfuNotice runs as its own job on the engine
        // dispatcher.
        val session = SfuMedia(descriptor, backend, socket, scope) { notice -> scope.launch { onSfuNotice(notice) } }
        sfu = session
        log.add("звонок через SFU")
        // The session starts with the current mute, video, hold and volume state. On failure it is
        // closed, and sfu is cleared only if no other session has replaced it in the meantime.
        if (session.start(m, ice, !muted, hasVideoOut(), onHold, participantVolumes.mapValues { it.value.toDouble() })) return true
        session.close()
        if (sfu === session) sfu = null
        return false
    }

    private suspend fun onSfuWire(data: JsonObject) {
        val session = sfu
        if (session != null) {
            runCatching { session.onWire(data) }.onFailure { log.add("SFU: событие отклонено: $it") }
            return
        }
        // Before the media session exists the server may move the call to the SFU.
        val descriptor = sfuDescriptor(data, embedded = false) ?: return
        // Switching to the SFU after mesh peers exist closes every peer connection.
        if (startSfu(descriptor)) {
            peers.values.forEach { closePeer(it) }
            peers.clear()
            subscribeSfu()
        }
    }

    private fun subscribeSfu() {
        val session = sfu ?: return
        // Each member gets an audio and a camera subscription, and the list is cut to 64 entries,
        // so only the first 32 members are subscribed.
        val wanted = members.keys.flatMap { listOf(SfuSubscription(it, SfuSource.Audio), SfuSubscription(it, SfuSource.Camera)) }
        later { session.subscribe(wanted.take(64)) }
    }

    /**
     * Track stores video per user, ActiveSpeakers replaces the whole speaker set, and the first
     * Connected starts talk time. Closed clears the session and ends the call with a text chosen
     * by the close code, returning early because fail already publishes.
     */
    private fun onSfuNotice(notice: SfuNotice) {
        when (notice) {
            is SfuNotice.Track -> notice.video?.let { sfuVideos[notice.binding.userId] = it }
            is SfuNotice.TrackRemoved -> Unit
            is SfuNotice.ActiveSpeakers -> {
                sfuSpeakers.clear()
                sfuSpeakers += notice.userIds
            }
            is SfuNotice.Connection -> if (notice.state == RtcState.Connected && talkStartedAt == null) {
                talkStartedAt = clock.now()
                ringTimeout?.cancel()
                sounds.ringbackStop()
                sounds.connectTone()
            }
            is SfuNotice.Closed -> {
                sfu = null
                fail(when (notice.code) {
                    SfuClosedCode.Forbidden -> CallRules.ERR_DENIED
                    SfuClosedCode.CapacityBusy -> CallRules.ERR_FULL
                    else -> CallRules.ERR_DROPPED
                })
                return
            }
        }
        refreshPhase()
        publish()
    }

    // ── видео и экран ──────────────────────────────────────────────────────────

    private fun hasVideoOut() = media?.hasVideo == true && !cameraOff && !onHold && transmission

    /**
     * A camera is added only when media has no video; on success video turns on, cameraOff is
     * cleared and peers renegotiate.
     */
    internal suspend fun enableVideoNow() {
        val m = media ?: return
        if (!m.hasVideo && !m.addCamera()) {
            lastError = CallRules.deviceError(RtcException("камера не открылась"))
            publish()
            return
        }
        video = true
        cameraOff = false
        applyTransmission()
        renegotiate(m)
        signalAll(CallSignals.media(muted, cameraOff))
        publish()
    }

    /**
     * A failed start only shows an error; otherwise the screen track reaches peers through
     * renegotiation.
     */
    internal suspend fun startScreenNow(source: RtcScreenSource) {
        val m = media ?: return
        if (!m.startScreen(source)) {
            lastError = "Не удалось показать экран"
            publish()
            return
        }
        log.add("показ экрана: ${source.title}")
        applyTransmission()
        renegotiate(m)
        publish()
    }

    /**
     * Mesh peers are not renegotiated here; only the SFU replaces its video.
     */
    internal suspend fun stopScreenNow() {
        val m = media ?: return
        m.stopScreen()
        applyTransmission()
        sfu?.replaceVideo()
        publish()
    }

    /** New outgoing video reaches peers with a fresh offer. */
    private suspend fun renegotiate(m: RtcLocalMedia) {
        // With an SFU the source is swapped in place. In mesh each peer gets the new video and a
        // fresh offer without an ICE restart. peers is copied because offerTo suspends and the map
        // may change meanwhile.
        sfu?.let {
            it.replaceVideo()
            it.updateSource(!muted, hasVideoOut())
            return
        }
        for ((id, conn) in peers.toList()) {
            conn.pc.addLocalVideo(m)
            offerTo(id, restart = false)
        }
    }

    /**
     * Hold and disabled transmission override both mute and cameraOff; remote audio is silenced on
     * hold or when transmission is off, but not on mute.
     */
    private fun applyTransmission() {
        val m = media
        m?.setAudioEnabled(!muted && !onHold && transmission)
        m?.setVideoEnabled(!cameraOff && !onHold && transmission)
        for (conn in peers.values) conn.pc.setRemoteAudioEnabled(transmission && !onHold)
    }

    // ── сеть, фаза, таймеры ────────────────────────────────────────────────────

    internal fun onNetKindChanged(kind: NetKind, pathChanged: Boolean) {
        // Losing the network only records the time and tells members. Getting it back, changing
        // kind or changing path clears that time, records the switch and restarts ICE.
        val previous = netKind
        netKind = kind
        val now = clock.now()
        if (kind == NetKind.None) {
            if (netNoneSince == null) netNoneSince = now
            signalAll(CallSignals.netState(true))
        } else if (previous != kind || pathChanged) {
            netNoneSince = null
            netSwitchAt = now
            log.add("сеть: ${previous?.logName} → ${kind.logName}")
            signalAll(CallSignals.netState(false))
            // After a path change the old candidates are dead: every peer restarts ICE.
            if (previous != null) for (id in peers.keys.toList()) later {
                delay(CallRules.NET_DEBOUNCE_MS)
                recoverPeer(id)
            }
            // The SFU restarts ICE at once, without the debounce.
            later { sfu?.restartIce() }
        }
        refreshPhase()
        publish()
    }

    internal fun refreshPhase() {
        if (!active) return
        val now = clock.now()
        // A missing phaseAt counts as a full interval, so the first change applies at once.
        val since = phaseAt?.let { now - it } ?: CallRules.PHASE_MIN_INTERVAL_MS
        val values = peers.values
        val sfuTalking = sfu != null && talkStartedAt != null
        val next = CallRules.computePhase(
            anyConnected = sfuTalking || values.any { it.connState == RtcState.Connected },
            serverAcked = serverAckAt != null,
            talkStarted = talkStartedAt != null,
            socketConnected = signaling.connected,
            noPeers = values.isEmpty() && !sfuTalking,
            recoveringPeer = values.any { it.restarting },
            anyPeerRecovering = values.any { it.restarting || it.remoteRecovering },
        )
        if (next == phase) return
        // Phases change at most once a second, so a flapping link does not flicker the screen.
        if (since < CallRules.PHASE_MIN_INTERVAL_MS) {
            // One pending timer is enough and receives the elapsed time; for example, a change 300
            // ms after the last one is deferred rather than dropped.
            if (phaseTimer == null) phaseTimer = later { awaitRefreshPhase(since) }
            return
        }
        log.add("фаза: ${phase.logName} → ${next.logName}")
        phase = next
        phaseAt = now
        // The lost beep plays only after talking started, and only while the phase is NetLost or
        // Recovering.
        if (talkStartedAt != null && (next == CallPhase.NetLost || next == CallPhase.Recovering)) sounds.lostBeepStart() else sounds.lostBeepStop()
        publish()
    }

    /**
     * Keeps a single timer for the earliest invitation deadline, stamped with joinGen; with no
     * deadline no timer runs.
     */
    internal fun scheduleInvitations() {
        invitationTimer?.cancel()
        invitationTimer = null
        val deadline = invitations.nextDeadline() ?: return
        val generation = joinGen
        invitationTimer = later { scheduleInvitations(deadline, generation) }
    }

    /**
     * Polls peer stats every LEVEL_TICK_MS: inbound audio drives each peer's speaking flag and
     * meter, media-source audio drives the local meter, and the state is published on each tick. A
     * peer whose stats fail is skipped for that tick.
     */
    private suspend fun watchLevels() {
        while (scope.isActive) {
            delay(LEVEL_TICK_MS)
            for (conn in peers.values.toList()) {
                val stats = runCatching { conn.pc.stats() }.getOrNull() ?: continue
                for (s in stats) {
                    val v = s.values
                    if (v["kind"] != "audio") continue
                    if (s.type == "inbound-rtp") {
                        conn.level.update(v["totalAudioEnergy"], v["totalSamplesDuration"], v["audioLevel"])?.let { conn.speaking = it }
                        conn.meter.update(v["totalAudioEnergy"], v["totalSamplesDuration"], v["audioLevel"])
                    } else if (s.type == "media-source") {
                        localMeter.update(v["totalAudioEnergy"], v["totalSamplesDuration"], v["audioLevel"])
                    }
                }
            }
            // While muted, the local meter is forced silent whatever the stats show.
            if (muted) localMeter.silence()
            publish()
        }
    }

    private fun refreshDevicesNow() {
        audioDevices = audio.devices()
        publish()
    }

    /**
     * Focus changes are ignored; device changes refresh the list on the engine dispatcher.
     */
    private val audioListener = object : CallAudioControl.Listener {
        override fun onFocusLost() = Unit
        override fun onFocusGained() = Unit
        override fun onDevicesChanged() = main { refreshDevicesNow() }
    }

    // ── завершение ─────────────────────────────────────────────────────────────

    internal fun onUncaught(e: Throwable) {
        // An idle session ignores these; errors before talking started show the start-failed text,
        // later ones the dropped text.
        if (!active) return
        fail(if (talkStartedAt == null) CallRules.ERR_START_FAILED else CallRules.ERR_DROPPED)
    }

    /** Ends the call with [message] shown to the user. */
    private fun fail(message: String, tone: Boolean = true) {
        // lastError is set before leaving, so the final published state carries it.
        log.add("ошибка звонка: $message")
        lastError = message
        leaveNow(tone)
    }

    /**
     * An inactive session returns at once, so a second leave sends nothing. Otherwise the SFU gets
     * a leave and the server gets call:leave before teardown releases local resources.
     */
    internal fun leaveNow(tone: Boolean = true) {
        if (!active) return
        val room = roomId
        log.add("выходим из $room")
        if (room != null) {
            sfu?.close(sendLeave = true)
            signaling.emit("call:leave", CallSignals.room(room))
        }
        teardown()
        if (tone) sounds.hangupTone()
        publish()
    }

    /**
     * Releases everything one call holds and raises joinGen, which makes every pending job and
     * callback of this call stale. Room data and lastError are kept, so the final published state
     * still shows them.
     */
    private fun teardown() {
        active = false
        joinGen++
        sessionJobs.forEach(Job::cancel)
        sessionJobs.clear()
        ringTimeout?.cancel()
        ringTimeout = null
        phaseTimer?.cancel()
        phaseTimer = null
        invitationTimer?.cancel()
        invitationTimer = null
        sfu?.close()
        sfu = null
        sfuSocket = null
        peers.values.forEach { closePeer(it) }
        peers.clear()
        media?.dispose()
        media = null
        sounds.ringbackStop()
        sounds.lostBeepStop()
        audio.stopCommMode()
        callService.stop()
        proximity.set(false)
    }

    /**
     * Clears per-call state before a join; the speaker route, the audio devices, the waiting call,
     * screenOpen and transmission carry over between calls.
     */
    private fun resetSession() {
        if (active) teardown()
        peers.clear()
        members.clear()
        sfuVideos.clear()
        sfuSpeakers.clear()
        invitations.clear()
        talkStartedAt = null
        serverAckAt = null
        lastError = null
        callId = null
        muted = false
        cameraOff = false
        onHold = false
        pickPeers = false
        pickingPeers = false
        conference = false
        conferenceControls = false
        canModerate = false
        moderationError = null
        participantVolumes = emptyMap()
        phase = CallPhase.Reaching
        netNoneSince = null
        netSwitchAt = null
        connectToned = false
        localMeter.reset()
    }

    // ── состояние ──────────────────────────────────────────────────────────────

    internal fun publish() {
        // Builds the whole state from the fields each time. In SFU mode participants come from
        // members and show as connected once talking started; in mesh they come from each PeerConn
        // snapshot with the member's avatar.
        val now = clock.now()
        val m = media
        val callPeers = if (sfu != null) {
            members.map { (id, member) ->
                CallPeer(id, member.name, member.avatarUrl, sfuVideos[id] != null, sfuVideos[id], speaking = id in sfuSpeakers,
                    everConnected = talkStartedAt != null, connectionState = if (talkStartedAt != null) "connected" else "new")
            }
        } else {
            peers.map { (id, conn) -> conn.snapshot(id).copy(avatarUrl = members[id]?.avatarUrl) }
        }
        // localSpeaking needs a meter value of at least four VoiceLevels steps, and invited leaves
        // out users already in members.
        val s = CallEngineState(
            active = active,
            roomId = roomId,
            activeCallId = callId,
            roomTitle = title,
            isVideo = video,
            direct = direct,
            initiator = initiator,
            muted = muted,
            cameraOff = cameraOff,
            hasLocalVideo = m?.hasVideo == true,
            localVideoTrack = m?.videoTrack,
            localSpeaking = !muted && localMeter.value >= VoiceLevels.STEP * 4,
            speakerOn = speakerOn,
            audioDevices = audioDevices,
            selectedAudioDevice = audioDevices.firstOrNull { it.selected },
            needAudioDevicePicker = audioDevices.size > 2,
            screenOpen = screenOpen,
            lastError = lastError,
            pickPeers = pickPeers,
            phase = phase,
            phaseText = CallRules.phaseText(phase, initiator),
            talkStartedAt = talkStartedAt?.let { Instant.ofEpochMilli(it) },
            netKind = netKind,
            netTroubleCause = CallRules.netTroubleCause(now, netKind, netNoneSince, netSwitchAt, signaling.connected, phaseAt),
            serverAcked = serverAckAt != null,
            signalingAlive = signaling.connected,
            peerRecovering = peers.values.any { it.restarting },
            onHold = onHold,
            heldByPeer = peers.values.any { it.remoteHold },
            waitingCall = waiting,
            invited = invitations.visible(now).filter { it.id !in members },
            peers = callPeers,
            poorLink = weakHub.poorLink,
            localLevel = if (muted) 0f else localMeter.value,
            screenSharing = m?.screenSharing == true,
            screenClickMarkers = m?.screenClickMarkers == true,
            cameraOpen = m?.cameraOpen == true,
            conference = conference,
            conferenceControls = conferenceControls,
            canModerate = canModerate,
            moderationError = moderationError,
            participantVolumes = participantVolumes,
            cameraEffects = m?.cameraEffects,
        )
        // The summary copies a subset of the state that was just set.
        mutableState.value = s
        mutableSummary.value = CallSummary(s.active, s.roomId, s.roomTitle, s.isVideo, s.direct, s.screenOpen, s.onHold)
        // Proximity is recomputed from the published state on every publish.
        proximity.set(CallRules.proximityWanted(s.active, s.isVideo, s.speakerOn, s.bluetoothOn, s.selectedAudioDevice))
    }

    private companion object {
        /**
         * Interval of the stats poll in watchLevels.
         */
        const val LEVEL_TICK_MS = 400L
    }
}
