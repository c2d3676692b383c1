/*
 * Drives a publish-and-subscribe exchange with the SFU through socket requests. Public calls and
 * native peer callbacks both end up in operation, which runs one action at a time under a timeout;
 * callbacks first pass through a bounded channel that a worker coroutine drains. Each request is
 * tracked in pending until its reply arrives. The publish offer, the subscription, the subscriber
 * answer and the source update each allow only one request in flight, and deferred work is retried
 * from acknowledge and publisherAnswer. Peers exist only after start, so replaceVideo or
 * restartIce called before it closes the session. Closing happens once, through close, finish or
 * callback overflow, and it releases the native peers.
 */
package ru.garsario.garsario.core.calls.sfu

import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonElement

import ru.garsario.garsario.core.calls.engine.IceServerSpec
import ru.garsario.garsario.core.calls.engine.RtcCandidate
import ru.garsario.garsario.core.calls.engine.RtcLocalMedia
import ru.garsario.garsario.core.calls.engine.RtcSignalingState
import ru.garsario.garsario.core.calls.engine.RtcState
import ru.garsario.garsario.core.calls.engine.RtcVideo
import ru.garsario.garsario.core.calls.engine.SdpKind
import ru.garsario.garsario.core.calls.sfu.onWire as handleWire

/**
 * Janus SFU media session with one publisher and one subscriber peer. Session state is changed
 * only inside operation, under the mutex; native peer calls go through nativeGate so setHold and
 * teardown can run from any thread.
 */
internal class SfuMedia(
    descriptor: SfuDescriptor,
    private val rtc: SfuRtcBackend,
    private val socket: SfuSocket,
    parent: CoroutineScope,
    private val notice: (SfuNotice) -> Unit,
) {
    /**
     * Every socket command is sent under this scope, including the Leave sent on retire.
     */
    val scope = descriptor.scope
    init {
        // The descriptor and the socket must belong to the same join attempt.
        require(descriptor.kind == SfuTopologyKind.Janus && scope.clientJoinAttemptId == socket.attemptId)
    }
    /**
     * A child of the parent's job, so cancelling the parent also cancels this session.
     */
    private val job = SupervisorJob(parent.coroutineContext[Job])
    /**
     * The worker runs the callback loop and the per-request timers, so job.cancel stops all of
     * them.
     */
    private val worker = CoroutineScope(parent.coroutineContext + job)
    /**
     * Mutex is not reentrant. Code already inside an operation must not call operation again, or
     * it waits on itself until the timeout closes the session.
     */
    private val mutex = Mutex()
    /**
     * Guards peers and the held and subscriberNegotiating flags. It also makes retireNative wait
     * for any native call already running.
     */
    private val nativeGate = Any()
    /**
     * Set once, by the first retire or by a callback overflow. isLive reads it together with the
     * job state.
     */
    private val closed = AtomicBoolean()
    /**
     * If the 256 slots fill up, enqueue closes the session.
     */
    private val callbacks = Channel<suspend () -> Unit>(256)
    /**
     * Filled by createPeer during start and emptied by retireNative. It is read and written only
     * under nativeGate.
     */
    private val peers = mutableMapOf<SfuRole, SfuRtcPeer>()
    /**
     * Maps each outstanding request id to its expected reply and timeout job. Its size limits both
     * new requests and candidate sends.
     */
    private val pending = mutableMapOf<String, Pending>()
    /**
     * Local candidate commands wait here until flushLocalCandidates finds fewer than ICE_PENDING
     * requests pending.
     */
    internal val localCandidates = ArrayDeque<SfuCommand.Candidate>()
    /**
     * Remote candidates that arrived before their role became ready, kept in one queue per role
     * and drained in arrival order.
     */
    private val remoteCandidates = SfuRole.entries.associateWith { ArrayDeque<RtcCandidate>() }
    /**
     * A role is ready once its remote description is applied. The publisher leaves this set while
     * a new offer awaits its answer.
     */
    private val ready = mutableSetOf<SfuRole>()
    /**
     * Remote subscriber tracks keyed by track id, in insertion order. remapTracks binds each one
     * through midMap.
     */
    internal val tracks = linkedMapOf<String, Remote>()
    /**
     * The tracks last reported through notice. remapTracks compares against them so that only
     * changes are reported.
     */
    private val announced = linkedMapOf<String, SfuNotice.Track>()
    /**
     * Holds only volumes other than 1.0. A user with no entry plays at 1.0.
     */
    private val gains = mutableMapOf<String, Double>()
    private var local: RtcLocalMedia? = null
    private var held = false
    /**
     * True from the moment a subscriber offer is applied until its answer is acknowledged.
     */
    private var subscriberNegotiating = false
    /**
     * These four fields hold the request ids of in-flight exchanges. Null means none of that kind
     * is in flight.
     */
    private var publisherReply: String? = null
    private var subscriptionReply: String? = null
    private var subscriberAnswerReply: String? = null
    private var sourceReply: String? = null
    /**
     * Set when the publisher must offer again, for example after a first video track is added.
     * publish clears it once the offer is sent.
     */
    private var publisherNeedsOffer = false
    /**
     * The two restart flags ask the next publish or subscription exchange to restart ICE. Each
     * stays set until it is acted on.
     */
    private var publisherRestart = false
    private var subscriberRestart = false
    private var publisherHasVideo = false
    /**
     * Revision of the last applied subscriber offer.
     */
    private var revision = 0L
    /**
     * Taken from the last applied subscriber offer. It tells which user and source each mid
     * carries.
     */
    private var midMap: Map<String, SfuTrackBinding> = emptyMap()
    /**
     * Only remote tracks matching one of these subscriptions are bound and announced.
     */
    internal var desired: Set<SfuSubscription> = emptySet()
    /**
     * Set when desired has changed and the change has not been sent yet.
     */
    internal var desiredDirty = false
    /**
     * Holds the latest plain source update not yet sent. A newer update replaces it.
     */
    private var source: SfuCommand.Source? = null
    init {
        // Native callbacks are serialized through the channel and run one at a time under the operation lock.
        worker.launch {
            // The loop stops once retire or an overflow closes or cancels the channel.
            for (action in callbacks) operation(action)
        }
        // Peers are closed even when the parent scope cancels the session without calling close.
        job.invokeOnCompletion { retireNative() }
    }
    /**
     * The order is fixed: gains and local media first, then both peers, then local tracks, and
     * last the first publish offer. On success, start returns true before any answer has arrived.
     */
    suspend fun start(
        localMedia: RtcLocalMedia,
        ice: List<IceServerSpec>,
        audioEnabled: Boolean,
        videoEnabled: Boolean,
        initiallyHeld: Boolean = false,
        initialGains: Map<String, Double> = emptyMap(),
    ): Boolean = operation {
        // A second start changes nothing and still returns true.
        if (local != null) return@operation
        // For example, a gain of 12.0 or an id containing a space fails this check.
        require(initialGains.size <= MAX_TRACKS && initialGains.all { validGain(it.key, it.value) })
        gains.putAll(initialGains)
        local = localMedia
        // At this point no peers exist, so this only records the held flag.
        setHold(initiallyHeld)
        // Stored rather than sent. flushSource sends it once the publisher answer arrives, so the
        // server gets the starting mute state.
        source = SfuCommand.Source(videoSource(), audioEnabled && !initiallyHeld, videoEnabled && !initiallyHeld)
        val publisher = createPeer(SfuRole.Publisher, ice)
        createPeer(SfuRole.Subscriber, ice)
        useNative {
            localMedia.setAudioEnabled(audioEnabled && !initiallyHeld)
            localMedia.setVideoEnabled(videoEnabled && !initiallyHeld)
            publisher.addLocalTracks(localMedia)
            // Recorded so that replaceVideo can tell whether it must add a video track and offer
            // again.
            publisherHasVideo = localMedia.hasVideo
        }
        publish()
    }
    suspend fun onWire(payload: JsonElement): Boolean = operation(sfuOnWire(payload))
    suspend fun subscribe(tracks: List<SfuSubscription>): Boolean = operation(subscribeAction(tracks))
    /**
     * remapTracks applies the new gain to the user's bound audio tracks at once.
     */
    suspend fun setParticipantVolume(userId: String, volume: Double): Boolean = operation {
        require(validGain(userId, volume))
        // A volume of 1.0 is the default, so it is not stored. At most MAX_TRACKS users can have a
        // non-default gain.
        if (volume == 1.0) gains.remove(userId)
        else {
            // With 1024 users stored, changing one of them passes, but adding a new user fails.
            require(userId in gains || gains.size < MAX_TRACKS)
            gains[userId] = volume
        }
        remapTracks()
    }
    /**
     * Touches neither the local tracks nor the source. It only gates remote playback, and
     * remapTracks later applies the same rule again.
     */
    fun setHold(value: Boolean): Unit = synchronized(nativeGate) {
        // After close, the held flag keeps its last value.
        if (!isLive()) return
        held = value
        // Remote audio stays off while the subscriber is renegotiating, even when not held.
        peers[SfuRole.Subscriber]?.setRemoteAudioEnabled(!held && !subscriberNegotiating)
    }
    suspend fun updateSource(
        audioEnabled: Boolean,
        videoEnabled: Boolean,
        unmuteRevision: Long? = null,
    ): Boolean {
        // With an unmuteRevision, the update is sent only if the publisher is ready, and it is
        // never queued. The method then returns false so the caller can retry.
        var explicitUnmuteSent = unmuteRevision == null
        val ok = operation {
            val update = SfuCommand.Source(videoSource(), audioEnabled, videoEnabled, unmuteRevision)
            if (unmuteRevision != null) {
                if (publisherReady()) {
                    // The id is not stored, so this update never blocks later plain updates.
                    send(update, Reply.Ack)
                    explicitUnmuteSent = true
                }
                return@operation
            }
            // Plain updates overwrite each other. Only the latest is sent, once no source request
            // is in flight.
            source = update
            flushSource()
        }
        // Example: with unmuteRevision 5 and the publisher still waiting for its answer, ok is
        // true but the result is false.
        return ok && explicitUnmuteSent
    }
    /**
     * Adding a first video track changes the publisher's media sections, so it needs a new offer.
     * Replacing an existing track does not.
     */
    suspend fun replaceVideo(): Boolean = operation {
        val media = checkNotNull(local)
        val publisher = peer(SfuRole.Publisher)
        useNative {
            if (media.hasVideo && !publisherHasVideo) {
                publisher.addLocalVideo(media)
                publisherHasVideo = true
                publisherNeedsOffer = true
            } else publisher.replaceLocalVideo(media)
        }
        // If an offer is already in flight, publish returns early and publisherAnswer offers again
        // later.
        if (publisherNeedsOffer) publish()
    }
    /**
     * The publisher restarts at once unless an offer is in flight. The subscriber restart waits
     * for a ready publisher and for a non-empty desired set.
     */
    suspend fun restartIce(): Boolean = operation {
        publisherRestart = true
        subscriberRestart = true
        publish()
        sendSubscription()
    }
    fun close(sendLeave: Boolean = false) {
        retire(sendLeave)
    }
    private fun retire(sendLeave: Boolean): Boolean {
        // Only the first caller tears down. Later calls return false.
        if (!closed.compareAndSet(false, true)) return false
        try {
            // The leave message is best effort. The finally block still releases the native peers
            // if it fails.
            if (sendLeave) runCatching {
                // Passes an always-true check in place of sendCheck and does not add the id to
                // pending, so no timer waits for the reply.
                socket.command(scope, SfuCommand.Leave, UUID.randomUUID().toString()) { true }
            }
        } finally {
            // Peers are closed first so that no native work follows. Cancelling the channel drops
            // queued callbacks, and cancelling job stops the timers.
            retireNative()
            callbacks.cancel()
            job.cancel()
        }
        return true
    }
    /**
     * closed covers close and finish. The job state covers cancellation of the parent scope.
     */
    internal fun isLive(): Boolean = !closed.get() && job.isActive
    /**
     * Because nativeGate is held while action runs, retireNative cannot close the peers in the
     * middle of a call.
     */
    internal fun <T> useNative(action: () -> T): T = synchronized(nativeGate) {
        // Once retired, native peers are never touched, because retireNative has already closed
        // them.
        if (!isLive()) throw Retired()
        action()
    }
    /**
     * Throws IllegalStateException if start has not created this role's peer, and that closes the
     * session as Unavailable.
     */
    internal fun peer(role: SfuRole): SfuRtcPeer = useNative { checkNotNull(peers[role]) }
    private fun createPeer(role: SfuRole, ice: List<IceServerSpec>): SfuRtcPeer = useNative {
        rtc.createSfuPeer(role, ice, observer(role)).also {
            peers[role] = it
            // New peers start with remote audio off. remapTracks turns it on per bound track.
            it.setRemoteAudioEnabled(false)
        }
    }
    /**
     * Each step is wrapped in runCatching, so one failing peer does not stop the others from
     * closing. A second call finds peers empty and does nothing.
     */
    private fun retireNative() = synchronized(nativeGate) {
        peers.values.forEach {
            runCatching { it.setRemoteAudioEnabled(false) }
            runCatching { it.close() }
        }
        peers.clear()
    }
    /**
     * Returns false when already closed or retired. A timeout or an unexpected exception closes
     * the session as Unavailable. A failed require closes it as Protocol. Retired is caught before
     * Exception and ends silently.
     */
    private suspend fun operation(action: suspend () -> Unit): Boolean {
        // Checked first so that a closed session neither waits on the mutex nor reports a timeout.
        if (!isLive()) return false
        return try {
            // The timeout covers waiting for the lock as well as running the action. A holder that
            // stays blocked for 10 000 ms makes the next caller close the session.
            val finished = withTimeoutOrNull(TIMEOUT_MS) { mutex.withLock {
                if (!isLive()) throw Retired()
                action()
            }; true } == true
            if (!finished) finish(SfuClosedCode.Unavailable)
            // An action that finished but closed the session on the way, for example through
            // finish, still returns false.
            finished && isLive()
        } catch (_: Retired) {
            false
        } catch (cause: CancellationException) {
            finish(SfuClosedCode.Unavailable)
            throw cause
        } catch (_: IllegalArgumentException) {
            finish(SfuClosedCode.Protocol)
            false
        } catch (_: Exception) {
            finish(SfuClosedCode.Unavailable)
            false
        }
    }
    /**
     * Both finish and the overflow path in enqueue report Closed. The compare-and-set on closed
     * lets only one of them do so.
     */
    internal fun finish(code: SfuClosedCode, sendLeave: Boolean = true) {
        // The Closed notice is sent once, and only when the job was still active.
        if (!job.isActive || !retire(sendLeave)) return
        notice(SfuNotice.Closed(code))
    }
    /**
     * Drops notices once the session is closed, so no track notice ever follows Closed.
     */
    internal fun notify(value: SfuNotice) {
        if (isLive()) notice(value)
    }
    /**
     * Returns the new request id, which the caller stores to match the reply.
     */
    private fun send(command: SfuCommand, reply: Reply): String {
        if (!isLive()) throw Retired()
        // At most 24 requests can be outstanding. A failed check closes the session as
        // Unavailable.
        check(pending.size < MAX_PENDING)
        val id = UUID.randomUUID().toString()
        // If socket.command returns false, this check fails and the session closes.
        check(socket.command(scope, command, id, sendCheck()))
        // A request still pending after the timeout closes the session.
        val timer = worker.launch {
            delay(TIMEOUT_MS)
            mutex.withLock {
                if (id in pending) finish(SfuClosedCode.Unavailable)
            }
        }
        pending[id] = Pending(reply, timer)
        return id
    }
    /**
     * Unknown ids are ignored.
     */
    private fun complete(id: String) { pending.remove(id)?.timer?.cancel() }
    internal fun acknowledge(id: String) {
        // Acks for unknown or already completed ids are ignored.
        val request = pending[id] ?: return
        // A plain ack does not settle a publish request. Only publisherAnswer does.
        if (request.reply == Reply.PublisherAnswer) return
        complete(id)
        if (subscriptionReply == id) subscriptionReply = null
        if (subscriberAnswerReply == id) {
            subscriberAnswerReply = null
            useNative { subscriberNegotiating = false }
            // Remapping now turns remote audio back on, because subscriberNegotiating is false.
            remapTracks()
        }
        if (sourceReply == id) {
            sourceReply = null
            flushSource()
        }
        // Any completed request frees a slot, so deferred subscription and candidate sends are
        // retried.
        sendSubscription()
        flushLocalCandidates()
    }
    /**
     * The publisher is ready when its answer has been applied and no newer offer is waiting for an
     * answer.
     */
    private fun publisherReady(): Boolean =
        SfuRole.Publisher in ready && publisherReply == null
    private suspend fun publish() {
        // Only one publisher offer is in flight at a time. Later needs are kept in
        // publisherNeedsOffer and publisherRestart and replayed after the answer.
        if (publisherReply != null) return
        val role = SfuRole.Publisher
        val pc = peer(role)
        // Until the answer arrives, remote candidates for the publisher are queued.
        ready.remove(role)
        if (publisherRestart) {
            // Candidates queued for the previous ICE session are dropped on restart.
            remoteCandidates.getValue(role).clear()
            useNative { pc.restartIce() }
            publisherRestart = false
        }
        // The publisher offer must not ask to receive media.
        val offer = pc.createOffer().also {
            check(it.lineSequence().none { line -> line.trimEnd() == "a=sendrecv" || line.trimEnd() == "a=recvonly" })
        }
        // createOffer suspends, so the session may have closed in the meantime.
        if (!isLive()) throw Retired()
        pc.setLocalDescription(SdpKind.Offer, offer)
        publisherReply = send(SfuCommand.Publish(offer, videoSource()), Reply.PublisherAnswer)
        publisherNeedsOffer = false
    }
    internal suspend fun publisherAnswer(id: String?, sdp: String) {
        // Answers that are stale or were not requested are ignored.
        if (id == null || id != publisherReply) return
        val role = SfuRole.Publisher
        val peer = peer(role)
        // The remote description is applied before the role joins ready. Candidates arriving in
        // the meantime are queued and drained just after.
        peer.setRemoteDescription(SdpKind.Answer, sdp)
        if (!isLive()) throw Retired()
        ready.add(role)
        drainRemoteCandidates(role)
        complete(id)
        publisherReply = null
        // Re-offering sets publisherReply again. This makes the flushes below wait until the next
        // answer.
        if (publisherNeedsOffer || publisherRestart) publish()
        flushSource()
        sendSubscription()
        flushLocalCandidates()
    }
    /**
     * Returns Screen when the local media reports screen sharing, and Camera otherwise, including
     * before start.
     */
    private fun videoSource(): SfuVideoSource =
        if (local?.screenSharing == true) SfuVideoSource.Screen else SfuVideoSource.Camera
    /**
     * Called from updateSource and publisherAnswer, and again from acknowledge when the in-flight
     * source request settles.
     */
    private fun flushSource() {
        if (!publisherReady() || sourceReply != null) return
        val update = source ?: return
        sourceReply = send(update, Reply.Ack)
        source = null
    }
    internal fun sendSubscription() {
        // One subscription exchange at a time. It waits for a ready publisher and for the previous
        // subscriber answer to be acknowledged.
        if (!publisherReady() || subscriptionReply != null || subscriberAnswerReply != null) return
        when {
            // A pending Subscribe takes priority over a restart, and the restart flag stays set
            // for a later exchange.
            desiredDirty -> {
                subscriptionReply = send(
                    SfuCommand.Subscribe(desired.toList()),
                    Reply.Subscription,
                )
                desiredDirty = false
            }
            // With nothing desired, the restart flag stays set until something is.
            subscriberRestart && desired.isNotEmpty() -> {
                subscriptionReply = send(SfuCommand.RestartSubscription, Reply.Subscription)
                subscriberRestart = false
            }
        }
    }
    internal suspend fun subscriberOffer(id: String?, offer: SfuEvent.SubscriberOffer) {
        // An offer must be newer than the last one applied. Since revision starts at 0, the first
        // offer needs revision 1 or more.
        if (offer.revision <= revision) return
        val role = SfuRole.Subscriber
        val pc = peer(role)
        useNative {
            // Remote audio stays muted until this answer is acknowledged, then remapTracks
            // re-enables it.
            subscriberNegotiating = true
            pc.setRemoteAudioEnabled(false)
        }
        pc.setRemoteDescription(SdpKind.Offer, offer.sdp)
        if (!isLive()) throw Retired()
        // Example: with revision 3 applied, an offer at revision 3 is ignored, and one at 4
        // replaces midMap.
        midMap = offer.mids
        revision = offer.revision
        ready.add(role)
        drainRemoteCandidates(role)
        // The subscriber answer must not offer to send media.
        val answer = pc.createAnswer().also {
            check(it.lineSequence().none { line -> line.trimEnd() == "a=sendrecv" || line.trimEnd() == "a=sendonly" })
        }
        if (!isLive()) throw Retired()
        pc.setLocalDescription(SdpKind.Answer, answer)
        // An offer that replies to our subscribe request also completes that request. Offers with
        // a null or unrelated id leave it pending.
        if (id != null && id == subscriptionReply) {
            complete(id)
            subscriptionReply = null
        }
        // Until this answer is acknowledged, sendSubscription sends nothing new.
        subscriberAnswerReply = send(SfuCommand.AnswerSubscription(answer, revision), Reply.Ack)
        // Remaps with the new midMap while remote audio stays off.
        remapTracks()
        flushLocalCandidates()
    }
    internal suspend fun receiveCandidate(event: SfuEvent.Candidate) {
        // End-of-candidates events are dropped.
        if (event.completed) return
        // An event that is not completed and has no candidate fails this check, and the session
        // closes as Unavailable.
        val candidate = checkNotNull(event.candidate)
        if (event.role in ready) {
            peer(event.role).addIceCandidate(candidate)
        } else {
            val queue = remoteCandidates.getValue(event.role)
            // Up to 128 candidates are queued per role. More than that closes the session.
            check(queue.size < MAX_CANDIDATES)
            queue.addLast(candidate)
        }
    }
    /**
     * Applies the queued candidates in arrival order and leaves the queue empty.
     */
    private suspend fun drainRemoteCandidates(role: SfuRole) {
        val queue = remoteCandidates.getValue(role)
        while (queue.isNotEmpty()) peer(role).addIceCandidate(queue.removeFirst())
    }
    /**
     * Example: with 10 requests pending and 5 candidates queued, two candidates are sent and three
     * wait for the next acknowledge.
     */
    internal fun flushLocalCandidates() {
        // Candidates use at most 12 of the 24 pending slots, which leaves room for other commands.
        while (pending.size < ICE_PENDING && localCandidates.isNotEmpty()) {
            send(localCandidates.removeFirst(), Reply.Ack)
        }
    }
    /**
     * A gain of 0.0 mutes and 10.0 is the maximum. NaN fails the range check.
     */
    private fun validGain(id: String, gain: Double): Boolean =
        id.sfuId() && gain in 0.0..10.0
    /**
     * Rebuilds the bound track set from tracks, midMap, desired and gains, and applies enablement
     * and volume on the subscriber peer. It then reports only the differences from announced.
     */
    internal fun remapTracks() {
        val mapped = linkedMapOf<String, SfuNotice.Track>()
        useNative {
            // With no subscriber peer, nothing is bound.
            val pc = peers[SfuRole.Subscriber] ?: return@useNative
            tracks.forEach { (id, remote) ->
                val binding = midMap[remote.mid]?.takeIf {
                    SfuSubscription(it.userId, it.source) in desired &&
                        ((remote.kind == "audio") == (it.source == SfuSource.Audio))
                }
                if (remote.kind == "audio") {
                    // When a track's binding changes, it is disabled before its volume is changed.
                    // Unbound tracks get volume 0.
                    if (announced[id]?.binding != binding) pc.setRemoteAudioTrackEnabled(id, false)
                    // Example: a bound user with gain 0.5 plays at 0.5, one with no stored gain
                    // plays at 1.0, and an unbound track plays at 0.0.
                    pc.setRemoteAudioTrackVolume(id, binding?.let { gains[it.userId] ?: 1.0 } ?: 0.0)
                    pc.setRemoteAudioTrackEnabled(id, binding != null)
                }
                binding?.let {
                    mapped[id] = SfuNotice.Track(remote.mid, id, it, remote.video)
                }
            }
            pc.setRemoteAudioEnabled(!held && !subscriberNegotiating)
        }
        (announced.keys - mapped.keys).forEach { notify(SfuNotice.TrackRemoved(it)) }
        mapped.forEach { (id, track) ->
            val previous = announced[id]
            // When a track is rebound to a different binding, a removal is sent before the new
            // track.
            if (previous?.binding != null && previous.binding != track.binding) {
                notify(SfuNotice.TrackRemoved(id))
            }
            // Unchanged tracks are not announced again. A change in video alone is announced again
            // without a removal.
            if (previous != track) notify(track)
        }
        announced.clear()
        // announced always ends up equal to the set mapped in this run.
        announced.putAll(mapped)
    }
    private fun enqueue(action: suspend () -> Unit) {
        if (!isLive()) return
        if (callbacks.trySend(action).isSuccess) return
        // A full callback queue closes the session.
        callbacks.close()
        // Overflow retires the session without a Leave. The notice is sent from the worker, not
        // from the native callback thread.
        if (closed.compareAndSet(false, true)) worker.launch {
            retireNative()
            job.cancel()
            notice(SfuNotice.Closed(SfuClosedCode.Unavailable))
        }
    }
    /**
     * Each callback only enqueues an action, so a native thread never waits on the operation lock.
     */
    private fun observer(role: SfuRole): SfuRtcEvents = object : SfuRtcEvents {
        override fun onIceCandidate(candidate: RtcCandidate) = enqueue(
            iceCandidateAction(role, candidate),
        )
        override fun onIceGatheringState(logName: String) {
            // Only gathering completion is forwarded.
            if (logName == "RTCIceGatheringStateComplete") enqueue(iceGatheringAction(role))
        }
        override fun onRemoteTrackIdentified(mid: String?, trackId: String, kind: String, video: RtcVideo?) {
            // Only subscriber tracks that have a mid are tracked.
            if (role != SfuRole.Subscriber || mid == null) return
            enqueue(remoteTrackIdentifiedAction(mid, trackId, kind, video, role))
        }
        override fun onRemoteTrackRemoved(trackId: String) {
            if (role == SfuRole.Subscriber) enqueue(remoteTrackRemovedAction(trackId))
        }
        override fun onConnectionState(state: RtcState) = enqueue(connectionStateAction(role, state))
        override fun onRemoteTrack(video: RtcVideo?) = Unit
        override fun onIceConnectionState(logName: String) = Unit
        override fun onSignalingState(state: RtcSignalingState) = Unit
    }
    // The operations behind the public calls and the native callbacks live in the SfuMedia* files.
    private fun sfuOnWire(payload: JsonElement): suspend () -> Unit = { handleWire(payload) }
    private fun subscribeAction(tracks: List<SfuSubscription>): suspend () -> Unit = { subscribeBlock(tracks) }
    private fun sendCheck(): () -> Boolean = SfuMediaSend(this)
    private fun iceCandidateAction(role: SfuRole, candidate: RtcCandidate): suspend () -> Unit = { onIceCandidate(role, candidate) }
    private fun iceGatheringAction(role: SfuRole): suspend () -> Unit = { onIceGatheringState(role) }
    private fun remoteTrackIdentifiedAction(mid: String, trackId: String, kind: String, video: RtcVideo?, role: SfuRole): suspend () -> Unit =
        { onRemoteTrackIdentified(trackId, kind, mid, video, role) }
    private fun remoteTrackRemovedAction(trackId: String): suspend () -> Unit = { onRemoteTrackRemoved(trackId) }
    private fun connectionStateAction(role: SfuRole, state: RtcState): suspend () -> Unit = { onConnectionState(role, state) }
    /**
     * complete cancels the timer when the reply arrives.
     */
    private data class Pending(val reply: Reply, val timer: Job)
    internal data class Remote(val mid: String, val kind: String, val video: RtcVideo?)
    /**
     * Ack requests are settled by acknowledge, and PublisherAnswer requests only by
     * publisherAnswer. Subscription requests are settled by an ack or by a subscriber offer
     * carrying their id.
     */
    internal enum class Reply { Ack, PublisherAnswer, Subscription }
    private companion object {
        /**
         * Used both as the operation timeout and as the timeout for each pending request.
         */
        const val TIMEOUT_MS: Long = 10_000L
        const val MAX_CANDIDATES = 128
        /**
         * Used here to limit the number of stored gains.
         */
        const val MAX_TRACKS = 1024
        const val MAX_PENDING = 24
        const val ICE_PENDING = 12
    }
    /**
     * Aborts an operation without closing the session again.
     */
    private class Retired : IllegalStateException("sfu136_retired")
}
