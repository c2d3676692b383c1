/*
 * Combines up to two call sessions into one call engine: a foreground session in current, an
 * optional held session, and one waiting call that has been offered but not yet answered. Public
 * methods switch to the call dispatcher through main or withContext, and most simply forward to
 * current. The call-waiting and merge methods swap sessions and set their hold, transmission and
 * room-event flags. They then run observe so the watchers follow the new pair, and call publish to
 * rebuild the combined state. A merge is driven by socket events and has a 13-second deadline,
 * after which it fails.
 */
package ru.garsario.garsario.core.calls.engine

import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import ru.garsario.garsario.core.calls.CallSummary
import ru.garsario.garsario.core.di.ApplicationScope

/**
 * create is called each time a fresh session is needed: at construction, when a waiting call is
 * accepted, when a merge offer is received and after a logout hang-up.
 */
@Singleton
class MultiCallEngine(
private val create: () -> CallEngine,
internal val signaling: CallSignaling,
parent: CoroutineScope,
private val dispatcher: CoroutineDispatcher,
) : CallEngine {

/**
 * Dependency injection uses this constructor, which wraps the group engine template in
 * NewSessionReference to form the session factory.
 */
@Inject
constructor(
template: GroupCallEngine,
signaling: CallSignaling,
@ApplicationScope parent: CoroutineScope,
@CallMainDispatcher dispatcher: CoroutineDispatcher,
) : this(NewSessionReference(template), signaling, parent, dispatcher)

/**
 * The SupervisorJob is a child of the parent's Job, so cancelling the parent stops every watcher
 * and transition. A failure in one launched job does not cancel the others.
 */
private val scope = CoroutineScope(SupervisorJob(parent.coroutineContext[Job]) + dispatcher)
/**
 * Never null; it is replaced, not cleared, when sessions swap or the user logs out.
 */
internal var current: CallEngine = create()
/**
 * At most one session is parked; acceptWaiting, addWaitingToCurrent and receiveMergeOffer all
 * refuse while this is set.
 */
internal var held: CallEngine? = null
private var waiting: WaitingCall? = null
private var transition: Job? = null
/**
 * True while a new session is being set up or a merge is pending; it blocks further switches and
 * keeps the published state active.
 */
internal var switching = false
private val watchers = mutableListOf<Job>()
private val mutableState = MutableStateFlow(CallEngineState())
override val state: StateFlow<CallEngineState> = mutableState.asStateFlow()
private val mutableSummary = MutableStateFlow(CallSummary())
override val summary: StateFlow<CallSummary> = mutableSummary.asStateFlow()
/**
 * Overrides the foreground session's inviteError in publish; most user actions reset it to null.
 */
internal var error: String? = null
internal var merge: CallMergeContext? = null
internal var mergeSource: CallEngine? = null
private var mergeDeadline: Job? = null
/**
 * A received merge-complete commits only once this is true; clearMerge and each new offer reset
 * it.
 */
internal var mergeReadySent = false
private var mergeVideo = false
/**
 * clearMerge does not reset this; each received offer overwrites it, and failMerge reads it to
 * restore the source's hold state.
 */
private var mergeSourceWasOnHold = false
// The call screen is one for all sessions, so its open flag outlives a switch or merge.
private var screenOpen = false

init {
observe()
// An undispatched start runs until collect suspends, so the subscription exists before the
// constructor returns.
scope.launch(start = CoroutineStart.UNDISPATCHED) {
val collector = SocketEventCollector(this@MultiCallEngine)
signaling.events.collect { event ->
when (event.name) {
"call:merge-complete" -> merge?.let { context ->
// The receiving side commits only after it reported readiness; the requesting side just closes the operation.
if (mergeSource != null) {
// If readiness has not been sent, the event is ignored and the merge stays open until the deadline
// or a failure.
if (mergeReadySent) commitReceivedMerge()
} else {
finishRequestedMerge(context)
}
}
else -> collector.emit(event)
}
}
}
}

/**
 * Old watchers are cancelled first so that a session which has already been swapped out cannot
 * trigger a resume. The local copy pins each watcher to the session it was started for.
 */
private fun observe() {
watchers.forEach(Job::cancel)
watchers.clear()
val foreground = current
// When the foreground call ends while another one is on hold, the held call comes back.
watchers += scope.launch(start = CoroutineStart.UNDISPATCHED) { ObserveForeground(foreground, this@MultiCallEngine).run() }
held?.let { previous ->
watchers += scope.launch(start = CoroutineStart.UNDISPATCHED) { ObserveBackground(previous, this@MultiCallEngine).run() }
}
}

/**
 * Example: while a new session is still connecting, current is inactive but an active held call
 * gives active = true and heldCall = its room, titled "Разговор" if it has no title. A held
 * session that is not active contributes nothing.
 */
internal fun publish() {
val active = current.state.value
val parked = held?.state?.value?.takeIf(CallEngineState::active)
mutableState.value = active.copy(
active = active.active || parked != null || switching,
inviteError = error ?: active.inviteError,
waitingCall = waiting,
heldCall = parked?.roomId?.let { HeldCall(it, parked.roomTitle ?: "Разговор") },
switchingCall = switching,
screenOpen = screenOpen,
)
// The summary comes from the foreground session but takes the combined active flag.
mutableSummary.value = current.summary.value.copy(active = mutableState.value.active, screenOpen = screenOpen)
}

// Runs the block on the call dispatcher, directly when no dispatch is needed.
private fun main(block: () -> Unit) {
// When already on the dispatcher, the block runs synchronously; otherwise it is launched, and the
// caller returns before it runs.
if (dispatcher.isDispatchNeeded(EmptyCoroutineContext)) scope.launch { MainBlock(block).run() } else block()
}

/**
 * Does nothing without a held call. Fields are swapped before observe, so the new watchers see
 * only the resumed session.
 */
internal fun resumeHeld(finished: CallEngine) {
val resumed = held ?: return
held = null
current = resumed
finished.allowTransmission(false)
finished.disposeSession()
resumed.setHold(false)
resumed.requireRoomEvents(false)
resumed.allowTransmission(true)
observe()
resumed.openCallScreen()
publish()
}

override fun offerWaitingCall(roomId: String, callId: String?, callerName: String, video: Boolean) {
offerWaitingCaller(roomId, callId, callerName, video, null)
}

override fun offerWaitingCaller(roomId: String, callId: String?, callerName: String, video: Boolean, callerId: String?) = main {
// An offer for a room that is already in the foreground or on hold is ignored; any other offer
// replaces the previous waiting call.
if (roomId == current.state.value.roomId || roomId == held?.state?.value?.roomId) return@main
waiting = WaitingCall(roomId, callId.orEmpty(), callerName, video, callerId)
error = null
publish()
}

override fun acceptWaiting() = main {
val incoming = waiting ?: return@main
// Requires a live foreground call, no held call and no switch in progress; otherwise the waiting
// call stays offered.
if (switching || held != null || !current.state.value.active) return@main
val previous = current
previous.allowTransmission(false)
previous.requireRoomEvents(true)
previous.setHold(true)
previous.stopScreenShare()
held = previous
switching = true
error = null
waiting = null
val next = create()
next.requireRoomEvents(true)
current = next
observe()
// Switching clears once the new session is acknowledged; a failure returns to the held call.
transition = scope.launch { AcceptWaitingBlock(next, incoming, this@MultiCallEngine, previous).run() }
}

/**
 * Swaps the two sessions without disposing either. The held session must still be active.
 */
override fun returnToHeld() = main {
val next = held ?: return@main
if (switching || !next.state.value.active) return@main
val previous = current
previous.allowTransmission(false)
previous.setHold(true)
previous.stopScreenShare()
held = previous
current = next
next.setHold(false)
next.allowTransmission(true)
observe()
next.openCallScreen()
publish()
}

override fun addWaitingToCurrent() = main {
val incoming = waiting ?: return@main
val foreground = current.state.value
if (switching || held != null || merge != null) return@main
val supportsNative = signaling.callMergeSupported && signaling.connected
// Every one of these must be present; otherwise the user gets an error that suggests holding and
// answering instead.
if (!supportsNative || incoming.callerId.isNullOrBlank() || incoming.callId.isBlank() || foreground.roomId.isNullOrBlank() || foreground.activeCallId.isNullOrBlank() || !foreground.serverAcked) {
error = "Объединение сейчас недоступно: нет подтверждённых данных вызова. Можно удержать и ответить."
publish()
return@main
}
val context = CallMergeContext(
UUID.randomUUID().toString(),
incoming.roomId,
incoming.callId,
foreground.roomId,
foreground.activeCallId,
incoming.callerId,
)
merge = context
switching = true
error = null
// The requesting side keeps its own session untouched and waits for call:merge-complete or the
// deadline.
signaling.emit("call:merge-request", context.json())
scheduleMergeDeadline()
publish()
}

/**
 * A new timer replaces any earlier one. After 13,000 ms, a merge that is still set fails with the
 * timeout text.
 */
private fun scheduleMergeDeadline() {
mergeDeadline?.cancel()
mergeDeadline = scope.launch {
delay(13_000)
if (merge != null) failMerge(mergeFailureText("timeout"))
}
}

/**
 * Offers are dropped silently unless this user is the context's caller, the foreground matches the
 * source room and call id, and nothing else is in progress.
 */
internal fun receiveMergeOffer(context: CallMergeContext, data: JsonObject) {
val foreground = current
val state = foreground.state.value
if (!signaling.callMergeSupported || !signaling.connected) return
if (merge != null || switching || held != null || !state.active || state.roomId != context.sourceRoom || state.activeCallId != context.sourceCallId || signaling.authenticatedUserId != context.callerId) return
merge = context
mergeSource = foreground
mergeReadySent = false
// A missing or non-boolean video value counts as false.
mergeVideo = (data["video"] as? JsonPrimitive)?.booleanOrNull == true
mergeSourceWasOnHold = state.onHold
foreground.allowTransmission(false)
foreground.requireRoomEvents(true)
foreground.setHold(true)
foreground.stopScreenShare()
held = foreground
switching = true
error = null
val next = create()
// The new session stays silent until commitReceivedMerge turns transmission on.
next.allowTransmission(false)
next.requireRoomEvents(true)
current = next
observe()
scheduleMergeDeadline()
transition = scope.launch { joinMergeOffer(next, context, data) }
publish()
}

internal fun finishRequestedMerge(context: CallMergeContext) {
// The merged waiting call is cleared only if both its room and its call id match the source.
if (waiting?.roomId == context.sourceRoom && waiting?.callId == context.sourceCallId) waiting = null
clearMerge()
switching = false
error = null
publish()
}

/**
 * Receiving side: the source session is disposed, and the new one leaves hold, starts transmitting
 * and turns on video if the offer asked for it.
 */
internal fun commitReceivedMerge() {
val source = mergeSource ?: return
val video = mergeVideo
held = null
clearMerge()
switching = false
source.allowTransmission(false)
source.disposeSession()
current.setHold(false)
current.allowTransmission(true)
if (video) current.enableVideo()
error = null
observe()
current.openCallScreen()
publish()
}

private fun clearMerge() {
merge = null
mergeSource = null
mergeReadySent = false
mergeVideo = false
mergeDeadline?.cancel()
mergeDeadline = null
}

internal fun failMerge(message: String) {
// These are read before clearMerge, which nulls mergeSource.
val source = mergeSource
val sourceWasOnHold = mergeSourceWasOnHold
clearMerge()
transition?.cancel()
// Only the receiving side has a source to restore; on the requesting side, failing just clears the
// flags and shows the message.
if (source != null) {
val target = current
held = null
current = source
target.allowTransmission(false)
target.disposeSession()
source.setHold(sourceWasOnHold)
source.requireRoomEvents(false)
source.allowTransmission(true)
observe()
source.openCallScreen()
}
switching = false
error = message
publish()
}

override fun declineWaiting() = main {
val incoming = waiting ?: return@main
// An open merge is failed before the decline is sent.
if (merge != null) failMerge("Объединение отменено")
signaling.emit("call:decline", CallSignals.decline(incoming.roomId, true, incoming.callId))
waiting = null
publish()
}

override fun cancelWaitingCall(roomId: String) = main {
if (waiting?.roomId == roomId) {
waiting = null
publish()
}
// When the cancelled room is the session being switched to, the transition job is cancelled.
if (switching && held != null && current.state.value.roomId == roomId) {
transition?.cancel()
}
}

internal suspend fun hangUpForLogout() = withContext(dispatcher) {
watchers.forEach(Job::cancel)
// The sessions are captured before held is cleared. The transition is joined before disposal so
// that it cannot touch disposed sessions.
val sessions = listOfNotNull(current, held)
held = null
waiting = null
clearMerge()
transition?.cancelAndJoin()
transition = null
switching = false
sessions.forEach { it.allowTransmission(false); it.disposeSession() }
current = create()
error = null
observe()
publish()
}

override fun cancelWaitingSession(roomId: String, callId: String?) = main {
// A merge fails only when a call id is given and matches the source or target side.
merge?.takeIf { callId != null && ((roomId == it.sourceRoom && callId == it.sourceCallId) || (roomId == it.targetRoom && callId == it.targetCallId)) }?.let {
failMerge("Вызов отменён. Объединение не выполнено.")
}
// A cancel for a different call in the same room is stale and is ignored.
if (!callId.isNullOrBlank() && waiting?.roomId == roomId && waiting?.callId != callId) return@main
if (!callId.isNullOrBlank() && switching && current.state.value.roomId == roomId && current.state.value.activeCallId != null && current.state.value.activeCallId != callId) return@main
cancelWaitingCall(roomId)
}

/**
 * Starting or accepting a call clears the engine error; the other methods forward unchanged.
 */
override fun startCall(chatId: String, title: String, video: Boolean, direct: Boolean) = main { error = null; current.startCall(chatId, title, video, direct) }
override fun startSelectedCall(chatId: String, title: String, video: Boolean, userIds: List<String>, minimized: Boolean) = main { error = null; current.startSelectedCall(chatId, title, video, userIds, minimized) }
override fun startCallMinimized(chatId: String, title: String, video: Boolean, direct: Boolean) = main { error = null; current.startCallMinimized(chatId, title, video, direct) }
override fun acceptIncoming(roomId: String, callerName: String, video: Boolean, direct: Boolean?) = main { error = null; current.acceptIncoming(roomId, callerName, video, direct) }
override fun declineIncoming(roomId: String) = main { current.declineIncoming(roomId) }
override fun missIncoming(roomId: String) = main { current.missIncoming(roomId) }
override fun invite(userIds: List<String>) = main { current.invite(userIds) }
override fun hangUp() = leave()
override fun leave() = main {
// On the receiving side, failMerge makes the source current again, so the leave below applies to
// it.
if (merge != null) failMerge("Объединение отменено")
current.leave()
if (switching) { transition?.cancel() }
}
override fun openCallScreen() = main { current.openCallScreen() }
override fun join(roomId: String, video: Boolean, title: String?, initiator: Boolean, direct: Boolean) = main { current.join(roomId, video, title, initiator, direct) }
override fun toggleMute() = main { current.toggleMute() }
override fun moderate(userId: String, action: String) = main { current.moderate(userId, action) }
override fun setParticipantVolume(userId: String, volume: Float) = main { current.setParticipantVolume(userId, volume) }
override fun resetParticipantVolumes() = main { current.resetParticipantVolumes() }
override fun toggleCamera() = main { current.toggleCamera() }
override fun enableVideo() = main { current.enableVideo() }
override fun enableVideoForRoom(roomId: String, callId: String?) = main { current.enableVideoForRoom(roomId, callId) }
override fun switchCamera() = main { current.switchCamera() }
override fun cycleAudioRoute() = main { current.cycleAudioRoute() }
/**
 * Suspending calls use withContext rather than main so that the result can be returned.
 */
override suspend fun selectAudioDevice(id: String): Boolean = withContext(dispatcher) { current.selectAudioDevice(id) }
override fun refreshAudioDevices() = main { current.refreshAudioDevices() }
override fun setHold(on: Boolean) = main { current.setHold(on) }
/**
 * The screen flag is kept here, not in a session, and is republished at once.
 */
override fun setScreenOpen(open: Boolean) = main { screenOpen = open; publish() }
override fun pickPeersShown() = main { current.pickPeersShown() }
override fun setPickingPeers(open: Boolean) = main { current.setPickingPeers(open) }
override fun markInvited(people: List<InvitedPeer>) = main { current.markInvited(people) }
override suspend fun screenSources(): List<RtcScreenSource> = withContext(dispatcher) { current.screenSources() }
override fun startScreenShare(source: RtcScreenSource) = main { current.startScreenShare(source) }
override fun stopScreenShare() = main { current.stopScreenShare() }
override fun setScreenClickMarkers(enabled: Boolean) = main { current.setScreenClickMarkers(enabled) }
}
