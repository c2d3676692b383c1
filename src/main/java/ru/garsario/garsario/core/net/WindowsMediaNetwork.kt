/*
 * Reports whether media traffic currently goes over Wi‑Fi, mobile, roaming or no connection, by
 * classifying a cost snapshot from a MediaCostReader. current() starts at most one native read at
 * a time on a private daemon thread and shares it through the pending future. Each caller waits up
 * to timeoutMillis for it and gets UNKNOWN if the wait runs out. observe() polls current() at a
 * fixed interval and forwards only changes. Both the time limit on the read and the time limit on
 * the wait use the same timeoutMillis.
 */
package ru.garsario.garsario.core.net

import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.resume
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import ru.garsario.garsario.feature.chats.ui.media.autodownload.AutoNetwork

@Singleton
class WindowsMediaNetwork(
    private val reader: MediaCostReader,
    private val timeoutMillis: Long = 250,
) {
    /**
     * Zero or less would time out every call to UNKNOWN.
     */
    init { require(timeoutMillis > 0) }
    /**
     * The injected path always pairs a NativeMediaCostReader with the 250 ms default.
     */
    @Inject constructor() : this(NativeMediaCostReader())

    /**
     * One daemon thread serializes native reads and never blocks JVM exit.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "heon-media-cost-090").apply { isDaemon = true }
    }
    /**
     * Guarded by this; a finished future is never reused, so later calls read afresh.
     */
    private var pending: CompletableFuture<AutoNetwork>? = null

    suspend fun current(): AutoNetwork {
        // Reuse an in-flight query instead of starting a second native read.
        val request = synchronized(this) {
            pending?.takeUnless { it.isDone } ?: CompletableFuture<AutoNetwork>().also {
                pending = it
                // Every native read runs on the one executor thread, so reads never overlap.
                executor.execute {
                    val start = System.nanoTime()
                    val snapshot = try {
                        // Exceptions and LinkageError, such as a native library that fails to
                        // load, both become UNKNOWN instead of escaping the task.
                        classifyMediaCost(reader.read())
                    } catch (cause: Exception) {
                        AutoNetwork.UNKNOWN
                    } catch (cause: LinkageError) {
                        AutoNetwork.UNKNOWN
                    }
                    // Elapsed time in whole milliseconds, truncated toward zero.
                    val elapsed = (System.nanoTime() - start) / 1_000_000
                    // A read over the timeout, e.g. 300 ms against 250, completes as UNKNOWN.
                    it.complete(if (elapsed >= timeoutMillis) AutoNetwork.UNKNOWN else snapshot)
                }
            }
        }
        // Timing out stops only the wait; the native read continues and later callers share it.
        return withTimeoutOrNull(timeoutMillis) {
            // whenComplete runs at once if the future is already done. The isActive check keeps it
            // from resuming a continuation that the timeout has already cancelled.
            suspendCancellableCoroutine { continuation ->
                request.whenComplete { snapshot, cause ->
                    if (continuation.isActive) {
                        // An exceptional completion resolves to UNKNOWN, like a failed read.
                        continuation.resume(snapshot.takeIf { cause == null } ?: AutoNetwork.UNKNOWN)
                    }
                }
            }
        } ?: AutoNetwork.UNKNOWN
    }

    /**
     * Each loop waits up to timeoutMillis for current() and then pollMillis more, so with the
     * defaults a reading is taken about every 2 to 2.25 s. The flow runs until its collector
     * stops.
     */
    fun observe(pollMillis: Long = 2_000): Flow<AutoNetwork> {
        // An interval below 250 ms throws IllegalArgumentException before any flow is built.
        require(pollMillis >= 250)
        return flow {
            while (true) {
                emit(current())
                delay(pollMillis)
            }
        }.distinctUntilChanged()
    }

}
