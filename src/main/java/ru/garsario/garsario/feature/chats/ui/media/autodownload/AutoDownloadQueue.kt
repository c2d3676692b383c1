/*
 * Runs automatic media downloads in the background. enqueue checks a request against the current
 * settings and route, then hands it to a channel that two IO workers drain. Each worker re-checks
 * currency, reserves bandwidth, calls download with a currency callback, and retries once after a
 * backoff. Pending keys, recent keys, reservations and generation are all guarded by monitor,
 * which a caller may share with its own locks. invalidate bumps the generation, making queued and
 * running work obsolete.
 */
package ru.garsario.garsario.feature.chats.ui.media.autodownload

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.StateFlow

/**
 * Bounded queue of automatic downloads run by two workers, with duplicate suppression per
 * generation, owner and URL, and a shared byte budget per minute.
 */
internal class AutoDownloadQueue(
    scope: CoroutineScope,
    private val settings: StateFlow<AutoDownloadConfig>,
    private val network: StateFlow<AutoNetwork>,
    private val download: suspend (AutoDownloadRequest, Long, () -> Boolean) -> Unit,
    private val nowMs: () -> Long = { System.nanoTime() / 1_000_000 },
    private val monitor: Any = Any(),
    private val policyPublication: (AutoNetwork, AutoMediaKind, Long, () -> Unit) -> Unit = { _, _, _, write -> write() },
) {
    // Capacity matches the pending cap in enqueue. trySend never suspends, so enqueue can run
    // while holding monitor.
    private val channel = Channel<Work>(capacity = QueueCapacity)
    private val pending = HashSet<String>()
    // Maps each key to its completion time in nowMs milliseconds. enqueue prunes entries older
    // than RecentTtlMs, and the map is capped at RecentLimit by dropping the first-inserted key.
    private val recent = LinkedHashMap<String, Long>()
    private val reservations = ArrayDeque<Pair<Long, Long>>()
    @Volatile private var generation = 0L

    fun enqueue(request: AutoDownloadRequest): Boolean = synchronized(monitor) {
        if (!request.current()) return@synchronized false
        val maxBytes = settings.value.maxBytes(network.value, request.kind) ?: return@synchronized false
        // Unknown size is allowed, but a declared size of zero is refused.
        if (request.declaredBytes != null && request.declaredBytes !in 1..maxBytes) return@synchronized false
        val now = nowMs()
        recent.entries.removeIf { now - it.value >= RecentTtlMs }
        // The generation prefix keeps an older worker's finally from removing the key of newer
        // work for the same owner and URL.
        val key = "$generation:${request.ownerKey}:${request.url}"
        if (pending.contains(key) || recent.containsKey(key) || pending.size >= QueueCapacity) return@synchronized false
        pending += key
        // If the channel refuses the item, the key leaves pending again so a later enqueue is not
        // blocked. The Boolean result reports whether the item was queued.
        channel.trySend(Work(generation, key, request)).isSuccess.also { if (!it) pending.remove(key) }
    }

    fun invalidate() = synchronized(monitor) {
        generation += 1
        // Drains queued work; running workers see the new generation through isCurrent.
        while (channel.tryReceive().isSuccess) Unit
        pending.clear()
        recent.clear()
    }

    private fun reserve(bytes: Long): Boolean = synchronized(monitor) {
        val now = nowMs()
        while (reservations.isNotEmpty() && now - reservations.first().first >= WindowMs) reservations.removeFirst()
        val used = reservations.sumOf { it.second }
        // Compared as a subtraction so a huge maxBytes cannot overflow. The full limit is
        // reserved, not the actual size: at 50 MiB, two downloads fit in 128 MiB and a third waits
        // out the window.
        if (bytes > WindowBytes - used) return@synchronized false
        reservations.addLast(now to bytes)
        true
    }

    // Placed after the fields because Kotlin runs initializers in text order, and the workers need
    // channel to exist. Nothing in this class closes the channel, so each worker loops until the
    // scope is cancelled.
    init {
        repeat(WorkerCount) {
            scope.launch(Dispatchers.IO) {
                for (work in channel) run(work)
            }
        }
    }

    private suspend fun run(work: Work) {
        var attempted = false
        try {
            val request = work.request
            val route = network.value
            // If the current route no longer allows this kind, the work ends. The finally block
            // still clears the pending key but records nothing, since attempted is false.
            val maxBytes = settings.value.maxBytes(route, request.kind) ?: return
            // Wraps the publication in layers: the monitor lock, then policyPublication's own
            // check, then this queue's isCurrent, then the request's original publication.
            // maxBytes is the reserved cap, so a lowered limit cancels the write.
            val guardedRequest = request.copy(publication = { write ->
                synchronized(monitor) {
                    policyPublication(route, request.kind, maxBytes) {
                        // Checked under the monitor so invalidate() cannot slip in between this
                        // check and the publish; the exception ends the work without a retry.
                        if (!isCurrent(work, request, route, maxBytes)) {
                            throw CancellationException("Obsolete automatic media publication")
                        }
                        request.publication.publish(write)
                    }
                }
            })
            // Each attempt reserves the full cap again, so a retry counts twice against the 128
            // MiB window. If the first reservation is refused, nothing is recorded in recent, and
            // the work may be queued again later.
            repeat(2) { attempt ->
                if (!isCurrent(work, request, route, maxBytes) || !reserve(maxBytes)) return
                try {
                    attempted = true
                    download(guardedRequest, maxBytes) { isCurrent(work, request, route, maxBytes) }
                    synchronized(monitor) {
                        if (isCurrent(work, request, route, maxBytes)) {
                            recent[work.key] = nowMs()
                            while (recent.size > RecentLimit) recent.remove(recent.keys.first())
                        }
                    }
                    return
                } catch (e: CancellationException) {
                    // A cancelled or obsolete download ends the work without a retry.
                    return
                } catch (e: Exception) {
                    if (attempt == 0 && isCurrent(work, request, route, maxBytes)) delay(InitialBackoffMs)
                }
            }
        } finally {
            synchronized(monitor) {
                pending.remove(work.key)
                // Failed attempts are also remembered, blocking re-enqueue for five minutes.
                if (attempted && work.generation == generation && work.request.current()) {
                    recent[work.key] = nowMs()
                    while (recent.size > RecentLimit) recent.remove(recent.keys.first())
                }
            }
        }
    }

    // Lowering the limit mid-download makes work obsolete. A 10 MiB reservation is 10,485,760
    // bytes, and a new 5 MiB setting gives 5,242,880, which is below it. Raising the limit keeps
    // the work current, and a missing profile counts as 0.
    private fun isCurrent(work: Work, request: AutoDownloadRequest, route: AutoNetwork, maxBytes: Long): Boolean =
        work.generation == generation && request.current() && network.value === route &&
            (settings.value.maxBytes(route, request.kind) ?: 0L) >= maxBytes

    private data class Work(val generation: Long, val key: String, val request: AutoDownloadRequest)

    private companion object {
        const val QueueCapacity = 32
        const val WorkerCount = 2
        const val WindowMs = 60_000L
        const val WindowBytes = 128L * 1024L * 1024L
        const val RecentTtlMs = 5 * 60_000L
        const val RecentLimit = 256
        const val InitialBackoffMs = 2_000L
    }
}
