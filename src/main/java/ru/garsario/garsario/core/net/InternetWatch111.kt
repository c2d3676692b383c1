package ru.garsario.garsario.core.net

import java.util.concurrent.CompletableFuture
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

/**
 * Application-scoped, cancellable sampler backed by one shared reader worker thread.
 */
@Singleton
class InternetWatch111(private val reader: InternetReader111, private val timeoutMillis: Long = DEFAULT_TIMEOUT_MILLIS, private val pollMillis: Long = DEFAULT_POLL_MILLIS) {

    @Inject constructor() : this(NativeInternetReader111())

    private val executor = Executors.newSingleThreadExecutor { task -> Thread(task, "heon-internet-111").apply { isDaemon = true } }
    private var generation = 0L
    private var pending: CompletableFuture<NetworkSnapshot111>? = null
    private var pendingGeneration = 0L
    private var latest = unknownInternet111()
    private var latestAt = 0L

    init {
        require(timeoutMillis in 1L..250L)
        require(pollMillis >= 250L)
    }

    /** The latest short-lived sample, or an explicit unknown result. */
    fun current(): NetworkSnapshot111 = synchronized(this) {
        // Samples at least 2 seconds old count as unknown, and latestAt of zero means nothing was
        // recorded.
        if (latestAt == 0L || (System.nanoTime() - latestAt) / 1_000_000 >= 2_000L) unknownInternet111() else latest
    }

    internal suspend fun refresh(): NetworkSnapshot111 {
        val (epoch, query) = synchronized(this) {
            val epoch = generation
            // Concurrent callers share the unfinished read, so the single worker never queues more
            // than one read at a time.
            val active = pending?.takeUnless { it.isDone } ?: CompletableFuture<NetworkSnapshot111>().also { query ->
                pending = query
                pendingGeneration = epoch
                executor.execute {
                    val started = System.nanoTime()
                    // LinkageError is caught so a reader that fails to link yields unknown rather
                    // than an uncompleted future.
                    val result = try { reader.read() } catch (_: Exception) { unknownInternet111() } catch (_: LinkageError) { unknownInternet111() }
                    // A read that itself ran for at least timeoutMillis is reported as unknown, so
                    // a 300 ms read under the 250 ms default never publishes a stale value.
                    query.complete(if ((System.nanoTime() - started) / 1_000_000 >= timeoutMillis) unknownInternet111() else result)
                }
            }
            // Callers for an older cancelled generation must not consume the bounded worker's result.
            if (pendingGeneration != epoch) return unknownInternet111()
            epoch to active
        }
        // The worker owns the read; the timeout only bounds how long this caller waits.
        val timedOut = withTimeoutOrNull(timeoutMillis) {
            suspendCancellableCoroutine { continuation ->
                query.whenComplete { result, failure -> continuation.resume(if (failure == null) result else unknownInternet111()) }
            }
        }
        // Generation is checked again after waiting, so a collector replaced meanwhile gets
        // unknown instead of this result.
        return synchronized(this) { timedOut.takeIf { epoch == generation } ?: unknownInternet111() }
    }

    /** A sampling loop for the most recent collector only; a new collection invalidates older ones. */
    fun changes(): Flow<NetworkSnapshot111> = flow {
        // A new collection clears the cached sample and bumps the generation, so older loops stop
        // publishing.
        val epoch = synchronized(this@InternetWatch111) { latest = unknownInternet111(); latestAt = 0L; ++generation }
        try {
            while (true) {
                val next = refresh()
                val accepted = synchronized(this@InternetWatch111) {
                    if (generation == epoch) { latest = next; latestAt = System.nanoTime(); next } else unknownInternet111()
                }
                emit(accepted)
                delay(pollMillis)
            }
        } finally {
            // Only the current collector clears state, so an outdated loop ending cannot wipe a
            // newer sample.
            synchronized(this@InternetWatch111) { if (generation == epoch) { ++generation; latest = unknownInternet111(); latestAt = 0L } }
        }
    }.distinctUntilChanged()

    private companion object { const val DEFAULT_TIMEOUT_MILLIS = 250L; const val DEFAULT_POLL_MILLIS = 1_000L }
}
