/*
 * Runs deduplicated preload actions on a fixed number of coroutines that share one bounded
 * channel. submit() marks a key pending and queues its work without suspending. A worker runs the
 * action under a timeout, checking current before and after. Success marks the key complete, and
 * every outcome releases pending. pending and complete are shared by submitters and workers and
 * are touched only under lock.
 */
package ru.garsario.garsario.feature.chats.data

import java.util.HashSet
import java.util.LinkedHashSet
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel

// Bounded worker pool for keyed preload actions. Work whose `current` check
// fails is skipped, failures/timeouts only release their own key, and up to
// 128 completed keys are remembered so they are not submitted again.
class WindowPreloadLane(
    scope: CoroutineScope,
    workers: Int = 2,
    capacity: Int = 32,
    private val timeoutMs: Long = 8_000L,
    dispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    private data class Work(
        val key: String,
        val current: () -> Boolean,
        val action: suspend () -> Unit,
    )

    private val queue = Channel<Work>(capacity)
    /**
     * Guards pending and complete together, so submit() sees one consistent view of both.
     */
    private val lock = Any()
    /**
     * Keys that are queued or running. A key leaves this set however its work ends.
     */
    private val pending = HashSet<String>()
    private val complete = LinkedHashSet<String>()

    init {
        /**
         * All workers read from the same channel, so at most workers actions run at once.
         * Cancelling the scope makes the channel wait throw outside the try, which ends the loop.
         */
        repeat(workers) {
            scope.launch(dispatcher) {
                for (work in queue) {
                    try {
                        if (!work.current()) continue
                        // null means the timeout hit, and false means the work went stale. Only
                        // true counts as finished.
                        val finished = withTimeoutOrNull(timeoutMs) {
                            if (!work.current()) return@withTimeoutOrNull false
                            work.action()
                            // Current is checked again after the action, so work that became stale
                            // while running is not recorded as complete and can be resubmitted.
                            work.current()
                        }
                        if (finished == true) {
                            synchronized(lock) {
                                complete.add(work.key)
                                while (complete.size > 128) {
                                    // LinkedHashSet keeps insertion order, so first() is the
                                    // oldest completed key.
                                    complete.remove(complete.first())
                                }
                            }
                        }
                    } catch (error: CancellationException) {
                        // Only stop the worker when its own coroutine was cancelled
                        currentCoroutineContext().ensureActive()
                    } catch (error: Exception) {
                        // best-effort preload
                    } finally {
                        // This also runs after the continue above, so skipped work releases its
                        // key too.
                        synchronized(lock) { pending.remove(work.key) }
                    }
                }
            }
        }
    }

    /**
     * Returns false when the work is already stale, pending or recently completed, or the queue is
     * full. True means only that the work was queued, not that it will run.
     */
    fun submit(
        key: String,
        current: () -> Boolean,
        action: suspend () -> Unit,
    ): Boolean = synchronized(lock) {
        // Check and insert happen under one lock, so two concurrent submits of the same key cannot
        // both be queued.
        if (!current() || pending.contains(key) || complete.contains(key)) return@synchronized false
        pending.add(key)
        // trySend never suspends while the lock is held. It fails when all 32 slots are full, and
        // the key is then released so a later submit can try again.
        val accepted = queue.trySend(Work(key, current, action)).isSuccess
        if (!accepted) pending.remove(key)
        accepted
    }
}
