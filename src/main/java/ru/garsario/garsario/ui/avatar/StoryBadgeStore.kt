/*
 * Caches per-user story badge results for one owner at a time, loading them through a
 * StoryBadgeLoader only for users that callers currently hold demand handles for. configure,
 * demand, handle close, invalidate and markSeen all run under one lock, and most end in
 * maintainLocked, which publishes a filtered snapshot and starts loads up to maxConcurrent. A
 * one-second ticker repeats that pass while anything is leased or visibly cached. Store-wide and
 * per-entry generation numbers let a finishing load see that the owner changed or the user was
 * released or invalidated, and drop its result.
 */
package ru.garsario.garsario.ui.avatar

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import java.io.Closeable
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Picks the badge tone for one user at time nowMillis, counting only stories whose expiry is still
 * ahead.
 */
internal fun storyBadgeTone(
    result: StoryBadgeResult?,
    nowMillis: Long,
): StoryBadgeTone {
    if (result == null) return StoryBadgeTone.None
    val stories = result.stories ?: return StoryBadgeTone.None
    // Expiry is strict: with nowMillis 5,000, a story expiring at 5,000 is already inactive.
    val active = stories.filter { it.expiresAtMillis > nowMillis }
    return when {
        active.any { !it.seen } -> StoryBadgeTone.Unseen
        // Any unseen active story wins; AllSeen also needs a complete result, so partial lists
        // show None.
        active.isNotEmpty() && result.complete -> StoryBadgeTone.AllSeen
        else -> StoryBadgeTone.None
    }
}

/** Bounded, owner-bound coordinator for avatar story badge requests. */
class StoryBadgeStore(
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    private val nowMillis: () -> Long = System::currentTimeMillis,
    private val maxUsers: Int = 256,
    private val maxConcurrent: Int = 4,
    private val ttlMillis: Long = 30_000L,
    private val retryMillis: Long = 5_000L,
    private val timeoutMillis: Long = 10_000L,
    private val maxStories: Int = 2_048
) : Closeable {
    init {
        require(maxUsers > 0 && maxConcurrent > 0 && maxStories > 0)
        require(ttlMillis > 0L && retryMillis > 0L && timeoutMillis > 0L)
    }

    /**
     * Per-user cache slot. leases counts open demand handles; freshUntil is the time before which
     * no new load starts, and it doubles as the retry deadline after a failure; generation is
     * bumped to orphan an in-flight load; job is that load while it runs.
     */
    private class Entry {
        var leases = 0
        var result: StoryBadgeResult? = null
        var freshUntil = 0L
        var generation = 0L
        var job: Job? = null
    }

    /**
     * Guards all mutable state below and inside each Entry; methods ending in Locked must only be
     * called while holding it.
     */
    private val lock = Any()
    /**
     * Access order makes iteration start at the least recently used entry, so eviction in demand
     * drops the oldest idle user first.
     */
    private val entries = LinkedHashMap<String, Entry>(16, 0.75f, true)
    private val permits = Semaphore(maxConcurrent)
    private val mutableState = MutableStateFlow(StoryBadgeSnapshot())
    /**
     * Each publish writes the same snapshot here and to state, so Compose drawing and flow
     * collectors see identical data.
     */
    internal val drawSnapshot: MutableState<StoryBadgeSnapshot> = mutableStateOf(StoryBadgeSnapshot())
    internal val state: StateFlow<StoryBadgeSnapshot> = mutableState.asStateFlow()

    private var owner: StoryBadgeOwner? = null
    private var loader: StoryBadgeLoader? = null
    private var generation = 0L
    private var ticker: Job? = null
    private var closed = false

    /**
     * Sets the owner and loader that later loads use; a null owner stops all loading.
     */
    fun configure(owner: StoryBadgeOwner?, loader: StoryBadgeLoader?) {
        synchronized(lock) {
            if (closed) return
            require(owner == null || owner.accountId.isNotBlank())
            // Entries and their leases survive an owner change; the new generation makes loads
            // started for the previous owner drop their results.
            generation += 1L
            entries.values.forEach { entry ->
                entry.job?.cancel()
                entry.job = null
                entry.result = null
                entry.freshUntil = 0L
            }
            this.owner = owner
            // A loader without an owner is discarded, so maintenance sees no loader either.
            this.loader = if (owner == null) null else loader
            publishLocked()
            // Leased entries now have freshUntil 0, so this pass starts reloading them for the new
            // owner as slots allow.
            maintainLocked()
        }
    }

    /**
     * Registers interest in one user and returns a handle that releases it; while at least one
     * handle is open the user is loaded and kept fresh.
     */
    fun demand(userId: String): Closeable = synchronized(lock) {
        if (closed || avatarUserId(userId) == null) return@synchronized Closeable {}
        val entry = entries.getOrElse(userId) {
            // With maxUsers 256 and 256 entries, the first entry in access order that has no lease
            // and no job is removed before the new one is added.
            if (entries.size >= maxUsers) {
                val evictable = entries.entries.firstOrNull {
                        (_, candidate) -> candidate.leases == 0 && candidate.job == null
                }?.key
                // When the map is full and every entry is leased or loading, the demand is dropped
                // and the caller gets a handle that does nothing.
                if (evictable == null) return@synchronized Closeable {}
                entries.remove(evictable)
            }
            Entry().also { entries[userId] = it }
        }
        entry.leases += 1
        maintainLocked()
        // The flag makes closing the handle idempotent, so a double close cannot push leases below
        // zero.
        var released = false
        // The handle holds the entry object itself; eviction skips leased entries, so the entry
        // stays mapped until this lease is released.
        Closeable {
            synchronized(lock) {
                if (released) return@synchronized
                released = true
                entry.leases -= 1
                // The result and freshUntil are kept, so a new demand before expiry reuses the
                // cached badge without reloading.
                if (entry.leases == 0) {
                    // Bumping the entry generation makes an in-flight load discard its result once
                    // nobody is watching.
                    entry.generation += 1L
                    entry.job?.cancel()
                    entry.job = null
                }
                maintainLocked()
            }
        }
    }

    /**
     * Forgets one user's cached result, but only for the current owner; a call for any other owner
     * does nothing.
     */
    fun invalidate(owner: StoryBadgeOwner, userId: String) {
        synchronized(lock) {
            if (this.owner != owner || closed) return@synchronized
            entries[userId]?.let { entry ->
                entry.generation += 1L
                entry.job?.cancel()
                entry.job = null
                entry.result = null
                entry.freshUntil = 0L
            }
            publishLocked()
            maintainLocked()
        }
    }

    /** Marks one cached story as seen and cancels any in-flight load for that user. */
    fun markSeen(owner: StoryBadgeOwner, userId: String, storyId: String) {
        synchronized(lock) {
            if (this.owner != owner || closed) return@synchronized
            val entry = entries[userId] ?: return@synchronized
            val current = entry.result ?: return@synchronized
            // The generation bump stops an in-flight load from overwriting the local seen flag.
            // freshUntil is kept, so the cancelled load starts again only on a later maintenance
            // pass after the cache expires.
            entry.generation += 1L
            entry.job?.cancel()
            entry.job = null
            // Only the story with a matching id flips; an id not in the list leaves the stories as
            // they were.
            entry.result = current.copy(
                stories = current.stories.map { story ->
                    if (story.storyId == storyId) story.copy(seen = true) else story
                }
            )
            publishLocked()
        }
    }

    private fun publishLocked() {
        val now = nowMillis()
        val publishedOwner = owner
        val publishedResults = entries.mapNotNull { (id, entry) ->
            val result = entry.result ?: return@mapNotNull null
            // An expired entry is hidden even though its result stays cached, and stories past
            // expiresAtMillis are filtered out on every publish.
            if (entry.freshUntil <= now) return@mapNotNull null
            id to result.copy(stories = result.stories.filter { it.expiresAtMillis > now })
        }.toMap()
        val next = StoryBadgeSnapshot(publishedOwner, publishedResults)
        mutableState.value = next
        drawSnapshot.value = next
    }

    private fun maintainLocked() {
        // Publishing first makes every pass, including each tick, re-apply expiry against the
        // current time.
        publishLocked()
        val activeOwner = owner
        val activeLoader = loader
        val hasDemand = entries.values.any { it.leases > 0 }
        val current = nowMillis()
        // Visible cache keeps the ticker running after the last lease closes, so a later tick
        // republishes once the TTL or the last story runs out and the badge disappears.
        val hasVisibleCache = entries.values.any { entry ->
            entry.freshUntil > current && entry.result?.stories?.any { it.expiresAtMillis > current } == true
        }
        // The ticker stops when there is no owner, no loader, no lease and nothing visible to
        // expire.
        if (closed || activeOwner == null || activeLoader == null || (!hasDemand && !hasVisibleCache)) {
            ticker?.cancel()
            ticker = null
            return
        }
        if (ticker == null) {
            ticker = scope.launch {
                while (isActive) {
                    delay(1_000L)
                    // When this pass decides the ticker is no longer needed, it cancels this very
                    // job, and the next delay then ends the loop.
                    synchronized(lock) { maintainLocked() }
                }
            }
        }

        // Slots count running jobs across all entries, on top of the semaphore, so no more than
        // maxConcurrent coroutines are launched.
        var slots = maxConcurrent - entries.values.count { it.job != null }
        // Entries are visited from least to most recently accessed, so with few slots the
        // longest-untouched users load first.
        entries.toList().forEach { (userId, entry) ->
            if (slots <= 0 || entry.leases == 0 || entry.job != null || entry.freshUntil > nowMillis()) {
                return@forEach
            }
            slots -= 1
            val requestGeneration = generation
            val entryGeneration = entry.generation
            // Starting lazily stores the job in the entry before any of its code can run.
            val req = scope.launch(start = CoroutineStart.LAZY) {
                var nextResult: StoryBadgeResult? = null
                var cancellation: CancellationException? = null
                var failure: Throwable? = null
                try {
                    // The timeout starts only after a permit is acquired, so time spent waiting
                    // for a permit does not count toward timeoutMillis.
                    val response = permits.withPermit {
                        withTimeout(timeoutMillis) { activeLoader.load(activeOwner, userId) }
                    }
                    // Reject oversized or malformed responses before caching them.
                    require(response.stories.size <= maxStories)
                    require(response.stories.all {
                        it.storyId.isNotBlank() && it.expiresAtMillis > 0L
                    })
                    // Duplicate ids fail here: ids a, b, a give a set of 2 against 3 stories. Each
                    // failing require throws IllegalArgumentException, handled below as an
                    // ordinary failure that leaves no result.
                    require(response.stories.map { it.storyId }.toSet().size == response.stories.size)
                    nextResult = response.copy(stories = response.stories.toList())
                } catch (error: CancellationException) {
                    // This branch must come before the Exception one, since CancellationException
                    // is an IllegalStateException and would otherwise be handled as an ordinary
                    // failure.
                    cancellation = error
                } catch (error: Exception) {
                    // Other failures leave no result, so the entry is retried after retryMillis.
                } catch (error: Throwable) {
                    failure = error
                }
                if (cancellation != null) {
                    // A timeout also ends in a cancellation exception; rethrow only
                    // when this coroutine itself was cancelled.
                    if (!isActive) failure = cancellation
                }
                // A stale completion is ignored if the store was closed, the owner changed, the
                // entry was released or invalidated, or the entry was evicted and replaced.
                synchronized(lock) {
                    if (closed ||
                        generation != requestGeneration ||
                        entry.generation != entryGeneration ||
                        entries[userId] !== entry
                    ) {
                        return@synchronized
                    }
                    entry.job = null
                    entry.result = nextResult
                    // A failed load is retried after retryMillis, for example at 6,000 when now is
                    // 1,000. A success stays fresh until 31,000.
                    entry.freshUntil = nowMillis() + if (nextResult == null) retryMillis else ttlMillis
                    maintainLocked()
                }
                // Errors and real cancellations are rethrown only after the entry state has been
                // settled.
                failure?.let { throw it }
            }
            entry.job = req
            // The caller holds lock while starting the job, so the body's completion block cannot
            // run before this pass finishes.
            req.start()
        }
    }

    /**
     * Closing is final: closed stays true, so later configure, demand, invalidate and markSeen
     * calls do nothing, and the last published snapshot is empty.
     */
    override fun close() {
        synchronized(lock) {
            closed = true
            generation += 1L
            entries.values.forEach { it.job?.cancel() }
            entries.clear()
            ticker?.cancel()
            ticker = null
            owner = null
            loader = null
            publishLocked()
        }
    }
}
