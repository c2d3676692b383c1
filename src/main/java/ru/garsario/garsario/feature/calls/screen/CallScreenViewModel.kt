/*
 * Drives the call screen by turning the call engine's state into what the screen shows and into
 * one-shot navigation events. Engine state is combined with fetched profiles and contact names
 * into `call`, while `onState` reacts to each engine emission. It decides when an error is shown,
 * when the ring timeout runs, when a peer's join or leave is announced and when the screen closes.
 * Screen-only state lives in `_ui`, and a set of private flags keeps those decisions consistent
 * across emissions. `start` must run once before errors or closing are acted on, and `closeSent`
 * makes every close path fire at most once.
 */
package ru.garsario.garsario.feature.calls.screen

import androidx.compose.ui.unit.Dp
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import ru.garsario.garsario.app.nav.CallRoute
import ru.garsario.garsario.app.nav.ChatRoute
import ru.garsario.garsario.core.calls.devices.CallDevices
import ru.garsario.garsario.core.calls.engine.CallAudioDevice
import ru.garsario.garsario.core.calls.engine.CallEngine
import ru.garsario.garsario.core.calls.engine.CallEngineState
import ru.garsario.garsario.core.calls.engine.CallPhase
import ru.garsario.garsario.core.calls.engine.InvitedPeer
import ru.garsario.garsario.core.calls.engine.RtcScreenSource
import ru.garsario.garsario.core.calls.mic.MicState
import ru.garsario.garsario.core.calls.mic.MicWatch
import ru.garsario.garsario.feature.contacts.data.ContactNames

/**
 * The route comes in through the assisted factory and everything else is injected; when
 * contactNames is null, an empty map stands in and engine names are kept.
 */
class CallScreenViewModel @AssistedInject constructor(
    @Assisted private val route: CallRoute,
    private val savedState: SavedStateHandle,
    private val engine: CallEngine,
    private val presence: CallScreenPresence,
    private val notices: CallNotices,
    micWatch: MicWatch,
    private val people: CallPeopleSource,
    private val devices: CallDevices,
    private val contactNames: ContactNames? = null,
) : ViewModel() {

    @AssistedFactory
    interface Factory {
        fun create(route: CallRoute): CallScreenViewModel
    }

    /**
     * Profiles by user id, filled by ask/put; a key appears once any fetch attempt finishes, which
     * is what showPeerNotice waits for.
     */
    private val _people = MutableStateFlow<Map<String, CallPerson>>(emptyMap())
    /**
     * Ids already requested; ask relies on HashSet.add returning false so each id is fetched at
     * most once per ViewModel.
     */
    private val asked = HashSet<String>()
    /**
     * Room info, null until the loader in init finishes; until then a direct title falls back to
     * the first peer's contact name.
     */
    private var room: CallRoomInfo? = null

    /**
     * Recomputed whenever engine state, profiles or contact names emit; Eagerly keeps it hot, and
     * the raw engine state is the value until the first combine result.
     */
    val call: StateFlow<CallEngineState> =
        combine(
            engine.state,
            _people,
            contactNames?.names ?: MutableStateFlow(emptyMap()),
        ) { s, p, names ->
            val filled = withPeople(s, p)
            // For a direct call the title is the room peer's contact name, else the first peer's
            // contact name, else the engine title; group calls always keep the engine title.
            val roomTitle = when {
                !filled.direct -> filled.roomTitle
                else -> room?.peerId?.let { names[it] }
                    ?: filled.peers.firstOrNull()?.userId?.let { names[it] }
                    ?: filled.roomTitle
            }
            val peers = filled.peers.map { peer ->
                peer.copy(name = names[peer.userId] ?: peer.name)
            }
            val invited = filled.invited.map { i ->
                i.copy(name = names[i.id] ?: i.name)
            }
            filled.copy(roomTitle = roomTitle, peers = peers, invited = invited)
        }.stateIn(viewModelScope, SharingStarted.Eagerly, engine.state.value)
    val mic: StateFlow<MicState> = micWatch.state

    private val _ui = MutableStateFlow(
        CallScreenUi(myAvatarUrl = people.myAvatarUrl(), myUserId = people.myUserId()),
    )
    val ui: StateFlow<CallScreenUi> = _ui.asStateFlow()

    /**
     * Events sent with trySend from non-suspending code; receiveAsFlow hands each event to a
     * single collector.
     */
    private val _events = Channel<CallScreenEvent>(Channel.BUFFERED)
    val events: Flow<CallScreenEvent> = _events.receiveAsFlow()

    /**
     * Restored from SavedStateHandle so a recreated ViewModel does not join again.
     */
    private var started: Boolean = savedState.get<Boolean>(KEY_STARTED) == true
    /**
     * Once true, Close or OpenChat has been sent and most actions return early.
     */
    private var closeSent: Boolean = false

    private var presenceClosed: Boolean = false
    private var joinCalled: Boolean = false
    /**
     * Error that was already on the engine before this join; it is not shown until errorsTrusted
     * becomes true.
     */
    private var staleError: String? = null
    private var errorsTrusted: Boolean = false
    /**
     * Set once the engine is active in our room; after that, any inactive state closes the screen.
     */
    private var wasActive: Boolean = false
    private var shownError: String? = null
    private var shownModerationError: String? = null
    private var pickShown: Boolean = false
    /**
     * True while the invite screen is open for picking whom to call; the ring timeout is held back
     * meanwhile.
     */
    private var picking: Boolean = false
    private var netTrouble: Boolean = false
    private var ringTimeout: Job? = null
    /**
     * Set by start and consumed the first time our room is active with talk not yet started, so
     * the ring timer is armed once per join.
     */
    private var ringArmPending: Boolean = false
    private var restoredHide: Job? = null
    private val presenceTracker = PeerPresence()
    private val pendingLeaves = HashMap<String, Job>()
    /**
     * Peers whose leave went unannounced during network recovery; their return is then not
     * announced either.
     */
    private val quietlyGone = HashSet<String>()
    /**
     * Increasing id so a hide job clears only the notice it created.
     */
    private var noticeSeq = 0L
    private var noticeHide: Job? = null

    init {
        presence.opened()
        // After restoration, the call is still ours only if the engine remains in this room;
        // otherwise the call ended while we were away and the screen closes at once.
        if (started) {
            if (engine.state.value.inOurRoom()) {
                joinCalled = true
                errorsTrusted = true
            } else {
                close()
            }
        }
        viewModelScope.launch {
            engine.state.collect { s -> onState(s) }
        }
        viewModelScope.launch {
            val info = people.room(route.roomId) ?: return@launch
            room = info
            syncDirectAvatar()
            info.peerId?.let { ask(it) }
        }
    }

    /**
     * Shows a cached profile first, then the fetched one; if the fetch returns null, the earlier
     * value or an empty CallPerson is stored so the id still appears in _people.
     */
    private fun ask(userId: String) {
        if (!asked.add(userId)) return
        viewModelScope.launch {
            people.cached(userId)?.let { put(userId, it) }
            val fresh = people.fetch(userId) ?: _people.value[userId] ?: CallPerson()
            put(userId, fresh)
        }
    }

    private fun put(userId: String, p: CallPerson) {
        _people.update { it + (userId to p) }
        if (userId == room?.peerId) syncDirectAvatar()
        // Refreshes a peer notice already on screen for this user; a gender value already set on
        // the notice is kept.
        _ui.update { ui ->
            val n = ui.peerNotice
            if (n != null && n.userId == userId) {
                ui.copy(
                    peerNotice = n.copy(
                        avatarUrl = avatarOf(n.avatarUrl, p),
                        female = n.female ?: p.female,
                    ),
                )
            } else ui
        }
    }

    private fun syncDirectAvatar() {
        val r = room ?: return
        val url = avatarOf(r.avatarUrl, r.peerId?.let { _people.value[it] })
        _ui.update { ui ->
            ui.copy(directAvatarUrl = url, directPeerUserId = r.peerId)
        }
    }

    /**
     * True until start or a close has happened.
     */
    val needsStart: Boolean
        get() = !started && !closeSent

    fun start(granted: Boolean) {
        if (started || closeSent) return
        started = true
        savedState[KEY_STARTED] = true
        // Without mic permission, started stays true so start is not offered again, and the screen
        // just closes with a notice.
        if (!granted) {
            notices.show("Нет доступа к микрофону. Разрешите в «Параметры → Конфиденциальность и защита → Микрофон» и позвоните снова.")
            close()
            return
        }
        // Example: a previous call left lastError "E" and the engine is not in our room, so
        // staleError = "E" and "E" stays hidden; a different error would show at once.
        val before = engine.state.value
        // An error left over from an earlier call is ignored until errors become trusted.
        staleError = if (before.inOurRoom()) null else before.lastError
        engine.join(
            roomId = route.roomId,
            video = route.video,
            title = route.title,
            initiator = !route.incoming,
            direct = route.direct,
        )
        joinCalled = true
        ringArmPending = true
        // After ERROR_TRUST_MS (2 s), errors are trusted anyway and the current state is re-run,
        // so a held-back error now shows or closes the screen.
        viewModelScope.launch {
            delay(ERROR_TRUST_MS)
            errorsTrusted = true
            onState(engine.state.value)
        }
        onState(engine.state.value)
    }

    /**
     * Runs for every engine emission and from start; moderation, profile requests, the net banner
     * and the ring cancel run even before join, the rest only after join and before close.
     */
    private fun onState(s: CallEngineState) {
        // Each distinct moderation error is handled once, but a notice is shown only while the
        // engine is in this room.
        if (s.moderationError != shownModerationError) {
            shownModerationError = s.moderationError
            if (s.inOurRoom()) {
                s.moderationError?.let { notices.show(moderationMessage(it)) }
            }
        }
        peopleToAsk(s, asked).forEach { ask(it) }
        syncNetBanner(s)
        // Talk has begun, so no ring timeout may fire or be armed later.
        if (s.talkStartedAt != null) {
            ringTimeout?.cancel()
            ringTimeout = null
            ringArmPending = false
        }
        if (!joinCalled || closeSent) return
        syncPeerNotices(s)
        val ours = s.inOurRoom()
        // Trust begins once we are in our room or the error has cleared, so later errors are real.
        if (ours || s.lastError == null) {
            errorsTrusted = true
        }
        val error = s.lastError
        // Example: staleError "E", not yet trusted: lastError "E" gives false, "F" gives true;
        // after trust, any non-null error gives true.
        val trusted = error != null && (errorsTrusted || error != staleError)
        if (error == null) {
            shownError = null
        } else if (trusted && error != shownError) {
            shownError = error
            notices.show(error)
        }
        if (ours) {
            wasActive = true
            if (ringArmPending && s.talkStartedAt == null && !picking) {
                ringArmPending = false
                armRingTimeout()
            }
        }
        // An inactive engine closes the screen only if we had been in the room or a trusted error
        // exists; a stale error alone keeps the screen waiting.
        if (!s.active) {
            if (wasActive) {
                close()
                return
            }
            if (trusted) {
                close()
                return
            }
        }
        // The invite picker is opened at most once per ViewModel, and only while the call is
        // active.
        if (s.pickPeers && !pickShown && s.active) {
            pickShown = true
            askWhomToCall()
        }
    }

    // Leaves the call if it is still ringing once the timeout has passed.
    private fun armRingTimeout() {
        // Cancelling first means re-arming restarts the countdown rather than adding a second
        // timer.
        ringTimeout?.cancel()
        ringTimeout = viewModelScope.launch {
            // Incoming rings for 45 s and outgoing for 60 s before giving up.
            delay(if (route.incoming) 45_000L else 60_000L)
            val c = engine.state.value
            if (!closeSent && c.active && c.talkStartedAt == null) {
                // The no-answer notice appears only for the caller whose call the server
                // acknowledged and nobody joined; the call is left in every case that passes the
                // outer check.
                if (c.initiator && c.serverAcked && c.peers.isEmpty()) notices.show("Не отвечает")
                leave()
            }
        }
    }

    /**
     * Pauses the ring timer while the user chooses people; onInviteClosed re-arms it or hangs up.
     */
    private fun askWhomToCall() {
        picking = true
        engine.setPickingPeers(true)
        ringTimeout?.cancel()
        ringTimeout = null
        ringArmPending = false
        _events.trySend(CallScreenEvent.OpenInvite(currentRoomId()))
    }

    fun onInviteClosed(invited: Boolean) {
        if (!picking) return
        picking = false
        engine.setPickingPeers(false)
        engine.pickPeersShown()
        val c = engine.state.value
        if (closeSent || !c.active) return
        // If nobody was invited and nobody is in the call, there is no one to ring, so the call
        // ends.
        if (!invited && c.peers.isEmpty()) {
            leave()
        } else {
            armRingTimeout()
        }
    }

    /**
     * Acts only when trouble changes: trouble hides the restored banner, and recovery shows it for
     * RESTORED_MS (3 s), but only if talk had already started.
     */
    private fun syncNetBanner(s: CallEngineState) {
        val trouble = netTrouble(s)
        if (trouble == netTrouble) return
        netTrouble = trouble
        if (trouble) {
            restoredHide?.cancel()
            restoredHide = null
            _ui.update { it.copy(showRestored = false) }
            return
        }
        if (s.talkStartedAt == null) return
        _ui.update { it.copy(showRestored = true) }
        restoredHide?.cancel()
        restoredHide = viewModelScope.launch {
            delay(RESTORED_MS)
            _ui.update { it.copy(showRestored = false) }
        }
    }

    /**
     * Before talk starts with no peers, minimizing hangs up; otherwise the screen closes while the
     * call keeps running.
     */
    fun minimize() {
        if (closeSent) return
        val c = engine.state.value
        if (c.talkStartedAt == null && c.peers.isEmpty()) {
            leave()
            return
        }
        markClosed()
        close()
    }

    fun leave() {
        if (closeSent) return
        ringTimeout?.cancel()
        engine.leave()
        close()
    }

    /**
     * Idempotent, so close paths from state, timers and user actions can overlap.
     */
    private fun close() {
        if (closeSent) return
        closeSent = true
        ringTimeout?.cancel()
        _events.trySend(CallScreenEvent.Close)
    }

    /**
     * presenceClosed keeps presence.opened/closed calls paired even when close paths repeat.
     */
    internal fun markClosed() {
        if (presenceClosed) return
        presenceClosed = true
        presence.closed()
    }

    /** The screen is shown again (back from the invite screen or after a merge) while the call goes on. */
    internal fun markOpened() {
        if (!presenceClosed) return
        presenceClosed = false
        presence.opened()
    }

    override fun onCleared() {
        markClosed()
        notices.setClearance(this, null)
    }

    /**
     * Clearance is registered under this ViewModel, and onCleared removes it.
     */
    fun setNoticeClearance(value: Dp?) {
        notices.setClearance(this, value)
    }

    /**
     * A join cancels a pending leave job, so a peer back within LEAVE_GRACE_MS gets no notice;
     * with no pending job, the join is announced unless the peer was quietly gone.
     */
    private fun syncPeerNotices(s: CallEngineState) {
        presenceTracker.update(s, isDirectView(s, route.direct)).forEach { c ->
            val id = c.peer.userId
            if (c.joined) {
                pendingLeaves.remove(id)?.cancel() ?: run {
                    if (!quietlyGone.remove(id)) showPeerNotice(c)
                }
            } else {
                pendingLeaves.remove(id)?.cancel()
                // A leave is announced only if the peer has not come back within the grace period.
                pendingLeaves[id] = viewModelScope.launch {
                    delay(LEAVE_GRACE_MS)
                    pendingLeaves.remove(id)
                    val now = engine.state.value
                    if (!now.active || closeSent) return@launch
                    if (now.peers.none { it.userId == id }) {
                        // A peer lost while our own link is recovering is remembered quietly
                        // instead of being announced.
                        if (now.phase == CallPhase.Recovering || now.phase == CallPhase.NetLost) {
                            quietlyGone.add(id)
                        } else {
                            showPeerNotice(c)
                        }
                    }
                }
            }
        }
    }

    /**
     * If a profile was requested but has not arrived, waits up to PERSON_WAIT_MS (1.5 s) for it
     * and then shows the notice anyway.
     */
    private fun showPeerNotice(c: PeerChange) {
        val id = c.peer.userId
        if (_people.value.containsKey(id) || id !in asked) {
            showPeerNoticeNow(c)
            return
        }
        viewModelScope.launch {
            withTimeoutOrNull(PERSON_WAIT_MS) {
                _people.first { it.containsKey(id) }
            }
            if (closeSent) return@launch
            showPeerNoticeNow(c)
        }
    }

    private fun showPeerNoticeNow(c: PeerChange) {
        val cached = _people.value[c.peer.userId]
        noticeSeq += 1
        val notice = PeerNotice(
            id = noticeSeq,
            userId = c.peer.userId,
            name = c.peer.name?.trim().takeUnless { it.isNullOrEmpty() } ?: "Участник",
            avatarUrl = avatarOf(c.peer.avatarUrl, cached),
            joined = c.joined,
            female = cached?.female,
        )
        _ui.update { it.copy(peerNotice = notice) }
        noticeHide?.cancel()
        noticeHide = viewModelScope.launch {
            delay(PEER_NOTICE_MS)
            // Clears only if no newer notice has replaced this one.
            _ui.update { if (it.peerNotice?.id == notice.id) it.copy(peerNotice = null) else it }
        }
    }

    fun dismissPeerNotice() {
        noticeHide?.cancel()
        _ui.update { it.copy(peerNotice = null) }
    }

    fun setMoreOpen(open: Boolean) {
        _ui.update { it.copy(moreOpen = open) }
    }

    fun openParticipant(id: String) {
        _ui.update { it.copy(participantId = id) }
    }

    fun closeParticipant() {
        _ui.update { it.copy(participantId = null) }
    }

    fun muteParticipant(id: String) {
        engine.moderate(id, "mute")
    }

    fun setParticipantVolume(id: String, volume: Float) {
        engine.setParticipantVolume(id, volume)
    }

    fun resetParticipantVolumes() {
        engine.resetParticipantVolumes()
    }

    fun setScreenClickMarkers(enabled: Boolean) {
        engine.setScreenClickMarkers(enabled)
    }

    fun kickParticipant(id: String) {
        engine.moderate(id, "kick")
    }

    /**
     * Like minimize, but emits OpenChat instead of Close; before talk with no peers it does
     * nothing.
     */
    fun openChat(chat: ChatRoute) {
        if (closeSent) return
        val c = engine.state.value
        if (c.talkStartedAt == null && c.peers.isEmpty()) return
        markClosed()
        closeSent = true
        ringTimeout?.cancel()
        _events.trySend(CallScreenEvent.OpenChat(chat))
    }

    fun alreadyInCall() = notices.show("Вы уже разговариваете — сначала завершите этот звонок")

    fun chatFailed(reason: String) = notices.show(reason)

    fun focus(id: String) = _ui.update { it.copy(focusedId = id) }
    fun unfocus() = _ui.update { it.copy(focusedId = null) }
    fun toggleDiagram() = _ui.update { it.copy(diagramOpen = !it.diagramOpen) }
    fun closeDiagram() = _ui.update { it.copy(diagramOpen = false) }

    fun invite() {
        // freeSlots zero or below means the call is full, so the invite screen is not opened.
        if (freeSlots(engine.state.value) <= 0) {
            notices.show("В звонке уже максимум участников")
            return
        }
        _events.trySend(CallScreenEvent.OpenInvite(currentRoomId()))
    }

    fun reinvite(p: InvitedPeer) {
        engine.invite(listOf(p.id))
        engine.markInvited(listOf(InvitedPeer(p.id, p.name, p.avatarUrl)))
        notices.show(CallTexts.reinvited(p.name))
    }

    fun toggleMute() = engine.toggleMute()
    fun switchCamera() = engine.switchCamera()
    fun enableVideo() = engine.enableVideo()

    fun toggleHold() {
        val c = engine.state.value
        // Hold is only possible once talk has started; it flips the current hold state.
        if (c.talkStartedAt == null) return
        engine.setHold(!c.onHold)
    }

    fun acceptWaiting() = engine.acceptWaiting()
    fun declineWaiting() = engine.declineWaiting()
    fun addWaiting() = engine.addWaitingToCurrent()
    fun returnHeld() = engine.returnToHeld()

    fun onSoundTap() {
        // When the engine needs an explicit choice, the picker opens; otherwise taps cycle the
        // audio route.
        if (engine.state.value.needAudioDevicePicker) {
            openAudioPicker()
        } else {
            engine.cycleAudioRoute()
        }
    }

    fun openAudioPicker() {
        viewModelScope.launch {
            engine.refreshAudioDevices()
            // Waits up to AUDIO_LIST_WAIT_MS (700 ms) for a non-empty list after the refresh
            // before giving up with a notice.
            val known = engine.state.value.audioDevices.isNotEmpty() ||
                withTimeoutOrNull(AUDIO_LIST_WAIT_MS) {
                    engine.state.first { it.audioDevices.isNotEmpty() }
                } != null
            if (!known) {
                notices.show("Не удалось получить список устройств звука")
                return@launch
            }
            _ui.update { it.copy(audioSheet = true, audioNotice = null) }
        }
    }

    fun closeAudioPicker() = _ui.update { it.copy(audioSheet = false, audioNotice = null) }

    fun chooseAudioDevice(d: CallAudioDevice) {
        viewModelScope.launch {
            val ok = try {
                engine.selectAudioDevice(d.id)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                false
            }
            if (ok) closeAudioPicker()
            else _ui.update { it.copy(audioNotice = CallTexts.switchFailed(d)) }
        }
    }

    fun openDevices() {
        _ui.update { it.copy(devicesOpen = true) }
        viewModelScope.launch { reloadDevices() }
    }
    fun closeDevices() = _ui.update { it.copy(devicesOpen = false) }

    /**
     * Any failure other than cancellation yields a loaded but failed snapshot, so the screen stops
     * waiting either way.
     */
    private suspend fun reloadDevices() {
        val snapshot = try {
            DevicesUi(
                microphones = devices.microphones(),
                speakers = devices.speakers(),
                cameras = devices.cameras(),
                selected = devices.selected.value,
                loaded = true,
            )
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            DevicesUi(loaded = true, failed = true)
        }
        _ui.update { it.copy(devices = snapshot) }
    }

    /**
     * Returns the job so callers can await the selection and the reload that follows it.
     */
    fun chooseMicrophone(id: String?): Job = viewModelScope.launch {
        devices.selectMicrophone(id)
        reloadDevices()
    }

    fun chooseSpeaker(id: String?): Job = viewModelScope.launch {
        devices.selectSpeaker(id)
        reloadDevices()
    }

    fun chooseCamera(id: String?): Job = viewModelScope.launch {
        devices.selectCamera(id)
        reloadDevices()
    }

    fun onScreenShareTap() {
        val c = engine.state.value
        if (c.screenSharing) {
            engine.stopScreenShare()
            return
        }
        // Sharing cannot start while on hold, though an active share can still be stopped.
        if (c.onHold) return
        viewModelScope.launch {
            val sources = engine.screenSources()
            if (sources.isEmpty()) {
                notices.show("Показ экрана недоступен: Windows не отдала список экранов и окон")
                return@launch
            }
            // A non-null source list opens the picker; closeScreenPicker sets it back to null.
            _ui.update { it.copy(screenSources = sources) }
        }
    }

    fun startScreenShare(source: RtcScreenSource) {
        closeScreenPicker()
        engine.startScreenShare(source)
    }

    fun closeScreenPicker() = _ui.update { it.copy(screenSources = null) }

    /**
     * A state with no room id still counts as our room as long as it is active.
     */
    private fun CallEngineState.inOurRoom(): Boolean =
        active && (roomId == null || roomId == route.roomId)

    private fun currentRoomId(): String = engine.state.value.roomId ?: route.roomId

    companion object {
        const val KEY_STARTED = "call_screen_started"
        const val SCREEN_OWN_TIMEOUT = false
        const val OUTGOING_WAIT_MS = 60_000L
        const val INCOMING_WAIT_MS = 45_000L
        const val LEAVE_GRACE_MS = 4_000L
        const val PEER_NOTICE_MS = 3_000L
        const val PERSON_WAIT_MS = 1_500L
        const val RESTORED_MS = 3_000L
        const val ERROR_TRUST_MS = 2_000L
        const val AUDIO_LIST_WAIT_MS = 700L
    }
}
