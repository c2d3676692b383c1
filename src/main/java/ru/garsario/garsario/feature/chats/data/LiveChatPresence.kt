/*
 * Works out which user ids are online right now and shares one result among many consumers. Each
 * `observe` collection registers its ids under a private owner key in `consumers`, and the union
 * of all registered ids drives a single `observePresence` stream. That stream sends demand
 * changes, socket events, fetch results and timer ticks into one unbounded channel, and a single
 * loop handles them in order. So `stamps`, `dirty` and `epoch` change only inside that loop.
 * Fetched stamps expire, and while any id is watched, a forced refetch of every watched id runs
 * about 25 seconds after each accepted batch.
 */
package ru.garsario.garsario.feature.chats.data

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import ru.garsario.garsario.core.di.ApplicationScope
import ru.garsario.garsario.core.net.NetKind
import ru.garsario.garsario.core.net.NetWatch
import ru.garsario.garsario.core.push.AppVisibility
import ru.garsario.garsario.core.realtime.SocketEvent
import ru.garsario.garsario.core.realtime.SocketService
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.chats.ui.chat.ChatScreenApi

/**
 * The single instance that holds the presence picture in one [online] state. Every consumer registers
 * the ids it is interested in; the union of those ids is observed once, and each consumer only takes
 * the intersection of that shared state with its own ids.
 */
@Singleton
class LiveChatPresence @Inject constructor(
    api: ChatScreenApi,
    socket: SocketService,
    auth: AuthRepository,
    chats: ChatListRepository,
    visibility: AppVisibility,
    net: NetWatch,
    @ApplicationScope scope: CoroutineScope,
) {
    /**
     * Maps each active `observe` collection's owner object to the ids it currently wants; an empty
     * map means no ids are demanded.
     */
    private val consumers = MutableStateFlow<Map<Any, Set<String>>>(emptyMap())

    // Current socket connection state, re-read on every connection change.
    private val connected: Flow<Boolean> = flow {
        // Emits the state once up front, because `combine` below waits until every source has
        // emitted before producing anything.
        emit(socket.isConnected())
        socket.connectionChanges.collect { emit(socket.isConnected()) }
    }.distinctUntilChanged()

    /**
     * Started eagerly in the application scope, so the shared set stays current even with no
     * collectors. Connected means the socket is up and the network kind is not None. `now` uses
     * monotonic nanoTime in milliseconds, so wall-clock changes do not shift expiry.
     */
    private val online: StateFlow<Set<String>> = observePresence(
        ids = consumers.map { all -> all.values.flatten().toSet() },
        active = visibility.foreground,
        connected = combine(
            connected,
            net.changes().onStart { emit(net.current()) },
        ) { socketUp, kind -> socketUp && kind != NetKind.None },
        account = auth.state.map { it.user?.id },
        events = socket.events,
        // Ids of the peers the user has blocked.
        blocked = chats.current.map { all -> all.filter { it.peerBlocked }.mapNotNull { it.peerId }.toSet() },
        fetch = api::presence,
        now = { System.nanoTime() / 1_000_000 },
    ).stateIn(scope, SharingStarted.Eagerly, emptySet())

    /**
     * While [active] is false no one is counted as online and no ids are registered for this consumer.
     */
    fun observe(ids: Flow<Set<String>>, active: Flow<Boolean>): Flow<Set<String>> =
        flow {
            // A fresh object per collection gives each collector its own map key, so two screens
            // watching the same ids do not overwrite or remove each other's entry.
            val owner = Any()
            try {
                coroutineScope {
                    // Runs as a sibling of the emitting collector. While inactive it registers an
                    // empty set, so a hidden screen does not widen the shared union.
                    launch {
                        combine(ids, active) { set, on -> if (on) set else emptySet() }
                            .collect { set -> consumers.update { it + (owner to set) } }
                    }
                    // For example, online {a,b,c} with mine {b,d} yields {b}.
                    combine(online, ids, active) { on, mine, activeNow ->
                        if (activeNow) on.intersect(mine) else emptySet()
                    }.collect { online -> emit(online) }
                }
            } finally {
                // Runs on completion, failure or cancellation; without it the ids would stay in
                // the union forever.
                consumers.update { it - owner }
            }
        }.distinctUntilChanged()
}

/**
 * Added to a stamp's `at` to get the moment `publish` schedules its expiry tick.
 */
const val PRESENCE_TTL_MS = 35_000L

fun observePresence(
    ids: Flow<Set<String>>,
    active: Flow<Boolean>,
    connected: Flow<Boolean>,
    account: Flow<String?>,
    events: Flow<SocketEvent>,
    blocked: Flow<Set<String>>,
    fetch: suspend (String) -> JsonObject,
    now: () -> Long,
): Flow<Set<String>> = channelFlow {
    // Unbounded, so the collector coroutines and batches never suspend on send.
    val inbox = Channel<PresenceInput>(Channel.UNLIMITED)
    launch { combine(ids, active, connected, account, blocked, ::PresenceDemand).distinctUntilChanged().collect { inbox.send(PresenceInput.Demand(it)) } }
    launch { events.collect { inbox.send(PresenceInput.Event(it)) } }

    val stamps = linkedMapOf<String, PresenceStamp>()
    val dirty = linkedSetOf<String>()
    // Caps concurrent presence fetches at 8 within a batch.
    val limiter = Semaphore(8)
    // Starts inactive, so nothing is eligible until the first Demand arrives.
    var demand = PresenceDemand(emptySet(), false, false, null, emptySet())
    var epoch = 0L
    var batch: Job? = null
    var expiryJob: Job? = null
    var expiryAt: Long? = null
    var ticker: Job? = null
    var nextRefresh = 0L

    // For example, ids {a,b,c} with blocked {b} gives {a,c}. The result is empty when inactive,
    // disconnected or signed out.
    fun eligible() = if (demand.active && demand.connected && demand.account != null) demand.ids - demand.blocked else emptySet()

    // Bumping the epoch makes results of an in-flight batch stale.
    fun cancelBatch() {
        // A cancelled batch may already have queued its Batch input, and the epoch check in the
        // loop discards it.
        epoch += 1
        batch?.cancel()
        batch = null
    }

    suspend fun publish() {
        val watched = eligible()
        // With nothing watched, the one-second ticker stops, so ticks come only from a pending
        // expiry job.
        if (watched.isEmpty()) {
            ticker?.cancel()
            ticker = null
        } else if (ticker == null) {
            ticker = launch {
                while (true) {
                    delay(1_000)
                    inbox.send(PresenceInput.Tick)
                }
            }
        }
        val current = now()
        // Only watched ids whose stamp says online and is still current are reported.
        send(watched.filter { stamps[it]?.let { stamp -> stamp.online && stamp.current(current) } == true }.toSet())
        // Schedule a tick for the moment the earliest online stamp expires.
        val deadline = watched.mapNotNull { stamps[it] }.filter { it.online && it.current(current) }.minOfOrNull { it.at + PRESENCE_TTL_MS }
        // Keeps an already scheduled job when the earliest deadline is unchanged; a null deadline
        // cancels the old job.
        if (deadline == expiryAt) return
        expiryJob?.cancel()
        expiryAt = deadline
        expiryJob = deadline?.let { at -> launch {
            // Delays at least 1 ms even if the deadline has already passed.
            delay((at - now()).coerceAtLeast(1))
            inbox.send(PresenceInput.Tick)
        } }
    }

    fun request(force: Boolean) {
        // Only one batch runs at a time; input handlers call `cancelBatch` first when they need a
        // new one.
        if (batch != null) return
        // A forced request refetches every eligible id; otherwise only dirty ids and ids lacking a
        // current stamp are fetched.
        val requested = eligible().filter { force || it in dirty || stamps[it]?.current(now()) != true }
        if (requested.isEmpty()) return
        epoch += 1
        val ticket = epoch
        batch = launch {
            val results = requested.map { id -> async { limiter.withPermit {
                // A timeout or fetch error yields a null stamp; cancellation is rethrown so
                // `cancelBatch` really stops the work.
                id to try {
                    withTimeoutOrNull(6_000) { PresenceStamp.parse(fetch(id), now()) }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    null
                }
            } } }.awaitAll()
            // The ticket records which epoch started this batch.
            inbox.send(PresenceInput.Batch(ticket, results))
        }
    }

    try {
        for (input in inbox) when (input) {
            is PresenceInput.Demand -> {
                val previous = demand
                demand = input.value
                cancelBatch()
                // Stamps belong to one account and one connection, so a switch or disconnect drops
                // them all.
                if (previous.account != demand.account || !demand.connected) {
                    stamps.clear()
                    dirty.clear()
                }
                // Blocked ids lose their stamp and are marked dirty for refetching once unblocked.
                demand.blocked.forEach { id -> stamps.remove(id); dirty += id }
                publish()
                request(false)
            }
            is PresenceInput.Event -> when (input.value.name) {
                "presence:update" -> {
                    val payload = input.value.data as? JsonObject
                    val id = (payload?.get("userId") as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content
                    // Updates for ids that are not stored, demanded or pending are ignored.
                    if (id != null && (id in stamps || id in demand.ids || id in dirty)) {
                        val online = (payload.get("online") as? JsonPrimitive)?.booleanOrNull == true
                        val hidden = listOf("hidden", "blockedByMe", "blockedByPeer", "blocked").any { (payload.get(it) as? JsonPrimitive)?.booleanOrNull == true }
                        // An online, unhidden update keeps the existing stamp; the id is still
                        // marked dirty, so its state is refetched rather than taken from the
                        // payload.
                        if (!online || hidden) stamps.remove(id)
                        dirty += id
                        cancelBatch()
                        publish()
                        request(false)
                    }
                }
                "user:block-updated", "user:updated" -> {
                    // Block or profile changes invalidate every stamp and mark all eligible ids
                    // for refetch.
                    stamps.clear()
                    dirty += eligible()
                    cancelBatch()
                    publish()
                    request(false)
                }
            }
            is PresenceInput.Batch -> {
                // Results from a superseded batch are dropped without touching state.
                if (input.epoch == epoch) {
                    batch = null
                    input.results.forEach { (id, stamp) ->
                        dirty -= id
                        // A null result, from a failure or timeout, removes the id, so it counts
                        // as offline.
                        if (stamp == null) stamps.remove(id) else stamps[id] = stamp
                    }
                    // Next forced refresh of all watched ids.
                    nextRefresh = now() + 25_000
                    publish()
                }
            }
            PresenceInput.Tick -> {
                // Drops expired stamps before publishing, so they stop counting as online.
                stamps.entries.removeAll { !it.value.current(now()) }
                publish()
                if (now() >= nextRefresh) request(true)
            }
        }
    } finally {
        // Stops all child work when the flow is cancelled or the loop ends.
        batch?.cancel()
        expiryJob?.cancel()
        ticker?.cancel()
        inbox.close()
    }
}.distinctUntilChanged()
