/*
 * Derives one network status for the app from system network snapshots, socket readiness and an
 * HTTP API probe. start launches coroutines that feed network snapshots, socket changes and a
 * two-second tick into evaluateLocked, all under one lock, and stop cancels them. The probe
 * result, the failure start mark and the probe spacing are wiped whenever the network, the session
 * or the lifecycle changes. A non-Online verdict from connectionStatus is published only after
 * three seconds of continuous bad state, and each probe carries the generation it began in so that
 * a late answer for an older state is dropped.
 */
package ru.garsario.garsario.core.net

import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.time.ComparableTimeMark
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import ru.garsario.garsario.core.di.ApplicationScope
import ru.garsario.garsario.core.log.Log
import ru.garsario.garsario.core.realtime.SocketConnectionState

/**
 * Производное состояние связи по системной сети, сокету и API-зонду.
 */
@Singleton
class ConnectivityStatus internal constructor(
    private val netKinds: () -> Flow<NetKind>,
    private val currentNetKind: () -> NetKind,
    private val socket: SocketConnectionState,
    private val scope: CoroutineScope,
    private val timeSource: TimeSource.WithComparableMarks,
    private val networkSnapshots: (() -> Flow<NetworkSnapshot>)? = null,
    private val currentNetworkSnapshot: (() -> NetworkSnapshot)? = null,
    private val probe: ConnectionProbe = ConnectionProbe { ProbeResult.Unreachable },
    private var sessionActive: Boolean = true,
) {

    // Starts with sessionActive false, so no probe runs and the fallback stays false until
    // setSessionOwner or setSessionActive turns the session on.
    @Inject constructor(
        netWatch: NetWatch,
        internet: InternetWatch,
        socket: SocketConnectionState,
        probe: HttpConnectionProbe,
        @ApplicationScope scope: CoroutineScope,
    ) : this(
        netKinds = netWatch::changes,
        currentNetKind = netWatch::current,
        socket = socket,
        scope = scope,
        timeSource = TimeSource.Monotonic,
        networkSnapshots = internet::changes,
        currentNetworkSnapshot = internet::current,
        probe = probe,
        sessionActive = false,
    )

    // Guards every mutable field below; each entry point takes it before reading or writing them.
    private val lock = Any()
    private var job: Job? = null
    private var network = NetworkSnapshot()
    private var hasSnapshot = false
    // Incremented by every evidence reset; a probe compares it with the value it captured to tell
    // whether its answer still applies.
    private var generation = 0L
    // Marks the first non-Online evaluation since the last reset and drives both the three-second
    // delay and failureAgeMs.
    private var badSince: ComparableTimeMark? = null
    private var probeJob: Job? = null
    private var lastProbeStarted: ComparableTimeMark? = null
    private var lastProbeCompleted: ComparableTimeMark? = null
    private var result: ProbeResult? = null
    // Counts identical probe results in a row, capped at 2, and drops back to 1 when the result
    // changes.
    private var consecutive = 0
    private var sessionOwner: String? = null

    // Starts as Online and is set back to Online on every reset, so a problem shows only after the
    // delay in evaluateLocked.
    private val _status = MutableStateFlow(NetStatus.Online)
    val status: StateFlow<NetStatus> = _status.asStateFlow()

    private val _httpsFallbackAvailable = MutableStateFlow(false)

    /** Сессия активна, сокет не готов, сеть есть и не за captive portal, а свежий
     * (моложе 45 с) зонд дал Reachable. */
    val httpsFallbackAvailable: StateFlow<Boolean> = _httpsFallbackAvailable.asStateFlow()

    val offline: Boolean get() = _status.value != NetStatus.Online
    val online: Flow<Boolean> = status.map { it == NetStatus.Online }.distinctUntilChanged()
    val text: String get() = _status.value.text

    // A switch between two different non-null owners also resets evidence, because only equal
    // owner and activity return early; evaluation runs only while started.
    fun setSessionOwner(ownerId: String?) {
        synchronized(lock) {
            val active = ownerId != null
            if (sessionOwner == ownerId && sessionActive == active) return
            sessionOwner = ownerId
            sessionActive = active
            resetEvidenceLocked()
            job?.let(::evaluateLocked)
        }
    }

    fun setSessionActive(active: Boolean) {
        synchronized(lock) {
            if (sessionActive == active) return
            sessionActive = active
            resetEvidenceLocked()
            job?.let(::evaluateLocked)
        }
    }

    // Repeated calls do nothing while a job exists. The SupervisorJob is a child of the scope's
    // Job, so one failing collector leaves its siblings running, and cancelling it stops all four
    // coroutines.
    fun start(): Unit = synchronized(lock) {
        if (job != null) return
        val owner = SupervisorJob(scope.coroutineContext[Job])
        job = owner
        val supervised = CoroutineScope(scope.coroutineContext + owner)
        supervised.launch {
            try {
                if (networkSnapshots != null) {
                    networkSnapshots.invoke().collect { onSnapshot(owner, it, initial = false) }
                } else {
                    netKinds().collect { onSnapshot(owner, legacySnapshot(it), initial = false) }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // Сбой потока сети гасится; отмена пробрасывается дальше.
            }
        }
        // If a stream event has already arrived, onSnapshot ignores this snapshot through the
        // initial check, so a stale read cannot overwrite newer data.
        supervised.launch {
            // Начальный снимок, не дожидаясь первого события потока.
            val current = quietly { currentNetworkSnapshot?.invoke() ?: legacySnapshot(currentNetKind()) } ?: return@launch
            onSnapshot(owner, current, initial = true)
        }
        supervised.launch {
            try {
                socket.connectionChanges.collect { evaluate(owner) }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // Сбой потока сокета гасится так же.
            }
        }
        // Re-evaluating every two seconds lets the time thresholds (3 s delay, 20 s probe spacing,
        // 45 s freshness) advance even when no event arrives.
        supervised.launch {
            while (true) {
                delay(2.seconds)
                evaluate(owner)
            }
        }
    }

    // Clearing the snapshot means the first snapshot after a restart is not compared with one from
    // the previous run.
    fun stop(): Unit = synchronized(lock) {
        val owner = job ?: return
        job = null
        owner.cancel()
        resetEvidenceLocked()
        network = NetworkSnapshot()
        hasSnapshot = false
    }

    internal fun onSnapshot(owner: Job, value: NetworkSnapshot, initial: Boolean): Unit =
        synchronized(lock) {
            // Events from the coroutines of an earlier start carry an old owner and are dropped
            // here.
            if (job != owner || (initial && hasSnapshot)) return
            // The first snapshot never resets evidence. A later one that differs in any field
            // resets it, but only a change of pathId or present is logged.
            if (hasSnapshot && value != network) {
                if (value.pathId != network.pathId || value.present != network.present) {
                    Log.i("XionNetwork", "route_changed present=${value.present} validated=${value.validated}")
                }
                resetEvidenceLocked()
            }
            network = value
            hasSnapshot = true
            evaluateLocked(owner)
        }

    internal fun evaluate(owner: Job): Unit = synchronized(lock) {
        if (job != owner) return
        evaluateLocked(owner)
    }

    private fun evaluateLocked(owner: Job) {
        // If isReady throws, ready is null, and since the checks below compare it with false,
        // neither the fallback nor a probe is allowed.
        val ready = quietly(socket::isReady)
        val fallbackEvidenceFresh = lastProbeCompleted
            ?.elapsedNow()
            ?.let { it < 45.seconds } == true
        _httpsFallbackAvailable.value = sessionActive && ready == false &&
            network.present == true &&
            !network.captivePortal &&
            fallbackEvidenceFresh &&
            result == ProbeResult.Reachable
        val raw = connectionStatus(
            network = network,
            socketConnected = ready,
            sessionActive = sessionActive,
            result = result,
            consecutive = consecutive,
            failureAgeMs = badSince?.elapsedNow()?.inWholeMilliseconds ?: 0L,
            evidenceFresh = fallbackEvidenceFresh,
        )
        if (raw == NetStatus.Online) {
            if (badSince != null || result != null || probeJob != null) resetEvidenceLocked()
            _status.value = NetStatus.Online
            return
        }
        // Example: the first bad evaluation at t=0 stores the mark, the tick at 2 s returns early,
        // and the tick at 4 s publishes raw and may start a probe.
        val started = badSince ?: timeSource.markNow().also { badSince = it }
        if (started.elapsedNow() < 3.seconds) return
        _status.value = raw
        val canProbe = sessionActive && network.present == true && !network.captivePortal && ready == false
        if (!canProbe || probeJob != null) return
        // Spacing is measured from the last probe start, not its completion.
        val recentlyProbed = lastProbeStarted?.elapsedNow()?.let { it < 20.seconds } == true
        if (recentlyProbed) return
        val captured = generation
        lastProbeStarted = timeSource.markNow()
        // The lazy start lets probeJob hold this job before its body can run, so the body's later
        // probeJob = null cannot be overwritten by the assignment below.
        val checking = CoroutineScope(scope.coroutineContext + owner).launch(start = CoroutineStart.LAZY) {
            val value = try {
                probe.check()
            } catch (e: CancellationException) {
                // A reset has already cleared probeJob and may have set a newer one, so it is
                // cleared only when the generation still matches.
                synchronized(lock) { if (job == owner && generation == captured) probeJob = null }
                throw e
            } catch (_: Exception) {
                // Any failure of the probe other than cancellation counts as Unreachable.
                ProbeResult.Unreachable
            }
            synchronized(lock) {
                // Результат устаревшего поколения, после остановки или без сессии отбрасывается.
                if (job != owner || generation != captured || !sessionActive) return@launch
                probeJob = null
                if (result != value) Log.i("XionNetwork", "api_probe result=${value.name}")
                // Example: Unreachable then Unreachable gives 1 then 2, another Unreachable keeps
                // 2, and a following Reachable gives 1.
                consecutive = if (result == value) (consecutive + 1).coerceAtMost(2) else 1
                result = value
                lastProbeCompleted = timeSource.markNow()
                evaluateLocked(owner)
            }
        }
        probeJob = checking
        checking.start()
    }

    // Cancels any running probe and forgets all evidence, so status returns to Online and the
    // three-second delay starts over.
    private fun resetEvidenceLocked() {
        generation += 1L
        probeJob?.cancel()
        probeJob = null
        lastProbeStarted = null
        lastProbeCompleted = null
        result = null
        consecutive = 0
        badSince = null
        _status.value = NetStatus.Online
        _httpsFallbackAvailable.value = false
    }

    // Used when no snapshot stream is supplied; only NetKind.None counts as no network, and the
    // other snapshot fields keep their defaults.
    internal fun legacySnapshot(kind: NetKind) = NetworkSnapshot(
        pathId = kind.name,
        present = kind != NetKind.None,
    )

    // Cancellation is rethrown so that coroutines still stop; any other exception becomes null.
    private inline fun <T : Any> quietly(read: () -> T): T? = try {
        read()
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        null
    }

    private companion object {
        const val TAG = "XionNetwork"
    }
}
