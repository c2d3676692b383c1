/*
 * Samples internet reachability on one daemon worker thread and publishes the results as a
 * deduplicated flow, and it caches the last accepted sample for synchronous callers. A generation
 * counter ties each sample to the collection that asked for it: starting or ending a collection
 * bumps it, and refresh and the loop drop any result whose generation has moved on. Overlapping
 * refresh calls share one pending read, and each caller waits no longer than timeoutMillis.
 * decodeRoutes turns a native route table into a present flag and a path id that does not depend
 * on row order.
 */
package ru.garsario.garsario.core.net

import com.sun.jna.Pointer
import java.security.MessageDigest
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
class InternetWatch(private val reader: InternetReader, private val timeoutMillis: Long = DEFAULT_TIMEOUT_MILLIS, private val pollMillis: Long = DEFAULT_POLL_MILLIS) {

    /**
     * The injected constructor reads through NativeInternetReader with the default 250 ms timeout
     * and 1 s poll.
     */
    @Inject constructor() : this(NativeInternetReader())

    /**
     * A single daemon thread means at most one native read runs at a time, and the thread never
     * keeps the JVM alive.
     */
    private val executor = Executors.newSingleThreadExecutor { task -> Thread(task, "heon-internet-111").apply { isDaemon = true } }
    /**
     * Guarded by this object's monitor, like the fields below; every read and write of them
     * happens inside synchronized(this).
     */
    private var generation = 0L
    /**
     * The most recent read. It is reused while it is still running and replaced on the first
     * refresh after it completes.
     */
    private var pending: CompletableFuture<NetworkSnapshot>? = null
    private var pendingGeneration = 0L
    private var latest = unknownInternet()
    /**
     * nanoTime of the last accepted sample, or zero when there is none.
     */
    private var latestAt = 0L

    init {
        // A timeout of zero or above 250 ms, or a poll under 250 ms, makes construction fail with
        // IllegalArgumentException.
        require(timeoutMillis in 1L..250L)
        require(pollMillis >= 250L)
    }

    /** The latest short-lived sample, or an explicit unknown result. */
    fun current(): NetworkSnapshot = synchronized(this) {
        // Samples at least 2 seconds old count as unknown, and latestAt of zero means nothing was
        // recorded.
        if (latestAt == 0L || (System.nanoTime() - latestAt) / 1_000_000 >= 2_000L) unknownInternet() else latest
    }

    /**
     * Returns the all-null unknown snapshot after a timeout, a reader failure, an overlong read or
     * a generation change; otherwise it returns the reader's snapshot.
     */
    internal suspend fun refresh(): NetworkSnapshot {
        val (epoch, query) = synchronized(this) {
            val epoch = generation
            // Concurrent callers share the unfinished read, so the single worker never queues more
            // than one read at a time.
            val active = pending?.takeUnless { it.isDone } ?: CompletableFuture<NetworkSnapshot>().also { query ->
                pending = query
                // Stamping the future with the generation that started it lets the check below
                // reject it for callers of a newer generation, until it finishes and a fresh read
                // starts.
                pendingGeneration = epoch
                executor.execute {
                    // The clock starts when the worker picks up the task, so only the read itself
                    // is timed.
                    val started = System.nanoTime()
                    // LinkageError is caught so a reader that fails to link yields unknown rather
                    // than an uncompleted future.
                    val result = try { reader.read() } catch (_: Exception) { unknownInternet() } catch (_: LinkageError) { unknownInternet() }
                    // A read that itself ran for at least timeoutMillis is reported as unknown, so
                    // a 300 ms read under the 250 ms default never publishes a stale value.
                    query.complete(if ((System.nanoTime() - started) / 1_000_000 >= timeoutMillis) unknownInternet() else result)
                }
            }
            // Callers for an older cancelled generation must not consume the bounded worker's result.
            if (pendingGeneration != epoch) return unknownInternet()
            // The pair is returned out of the monitor, so the wait below does not hold the lock.
            epoch to active
        }
        // The worker owns the read; the timeout only bounds how long this caller waits.
        val timedOut = withTimeoutOrNull(timeoutMillis) {
            // Resumes with the future's value, or with unknown if the future completed
            // exceptionally. If the timeout fires first, only this suspension is cancelled, and
            // the read keeps running as the pending future for the next caller.
            suspendCancellableCoroutine { continuation ->
                query.whenComplete { result, failure -> continuation.resume(if (failure == null) result else unknownInternet()) }
            }
        }
        // Generation is checked again after waiting, so a collector replaced meanwhile gets
        // unknown instead of this result.
        return synchronized(this) { timedOut.takeIf { epoch == generation } ?: unknownInternet() }
    }

    /** A sampling loop for the most recent collector only; a new collection invalidates older ones. */
    fun changes(): Flow<NetworkSnapshot> = flow {
        // A new collection clears the cached sample and bumps the generation, so older loops stop
        // publishing.
        val epoch = synchronized(this@InternetWatch) { latest = unknownInternet(); latestAt = 0L; ++generation }
        try {
            while (true) {
                // refresh suspends for at most about timeoutMillis, so each iteration lasts
                // roughly that plus pollMillis.
                val next = refresh()
                val accepted = synchronized(this@InternetWatch) {
                    // Accepting a sample stamps latestAt, which current uses to expire the sample
                    // after 2 s; with the default 1 s poll, each new iteration replaces it sooner.
                    if (generation == epoch) { latest = next; latestAt = System.nanoTime(); next } else unknownInternet()
                }
                // An outdated loop keeps emitting unknown, and distinctUntilChanged below drops
                // the repeats, so its collector sees one unknown and then nothing new.
                emit(accepted)
                // delay is a cancellation point, so cancelling the collector ends the loop here or
                // inside refresh and runs the finally block.
                delay(pollMillis)
            }
        } finally {
            // Only the current collector clears state, so an outdated loop ending cannot wipe a
            // newer sample.
            synchronized(this@InternetWatch) { if (generation == epoch) { ++generation; latest = unknownInternet(); latestAt = 0L } }
        }
    }.distinctUntilChanged()

    private companion object { const val DEFAULT_TIMEOUT_MILLIS = 250L; const val DEFAULT_POLL_MILLIS = 1_000L }
}

/**
 * Every fallback path in this file returns this all-null snapshot.
 */
fun unknownInternet() = NetworkSnapshot(null, null, null)

/**
 * When no zero-length route remains and no family has both /1 halves, this returns present false
 * with no path id.
 */
fun decodeRoutes(
    table: Pointer,
    salt: ByteArray,
    interfaceUp: (Long) -> Boolean,
): NetworkSnapshot {
    // The bound stops a corrupt header from driving reads far past the table.
    val count = table.getInt(0).also { require(it in 0..16384) }
    // Set to true by any usable route with a prefix length of zero.
    var present = false
    // Maps an address family to the high bits seen on its usable /1 routes.
    val split = mutableMapOf<Int, MutableSet<Int>>()
    val signatures = mutableListOf<String>()
    val interfaces = mutableMapOf<Long, Boolean>()
    // Rows are 104 bytes each and start after an 8-byte header.
    for (index in 0 until count) {
        val row = table.share(8L + index * 104L)
        // Families 2 and 23 are the Windows values for IPv4 and IPv6. Any other family, or a
        // prefix longer than the address, fails with IllegalArgumentException and aborts the whole
        // decode.
        val family = row.getShort(12L).toInt() and 0xffff
        require(family == 2 || family == 23)
        val prefix = row.getByte(40L).toInt() and 0xff
        require(prefix <= if (family == 2) 32 else 128)
        // Routes with a zero valid lifetime or the loopback flag set are skipped before any
        // interface lookup.
        if (row.getInt(76L) == 0 || row.getByte(92L).toInt() != 0) continue
        val interfaceLuid = row.getLong(0L)
        // Each interface is queried once per table, and later rows reuse the cached answer.
        val isUp = interfaces.getOrPut(interfaceLuid) { interfaceUp(interfaceLuid) }
        if (!isUp) continue
        if (prefix == 0) present = true
        if (prefix == 1) {
            // The address starts 4 bytes into the IPv4 socket address or 8 bytes into the IPv6
            // one, and it is 4 or 16 bytes long.
            val destination = row.getByteArray(12L + if (family == 2) 4 else 8, if (family == 2) 4 else 16)
            // Two /1 routes (0/1 and 128/1) together cover the whole address space.
            if (destination.drop(1).all { it == 0.toByte() } && destination[0].toInt() and 0x7f == 0) {
                // Records the high bit, 0 or 128, so a family counts as split only with both
                // values.
                split.getOrPut(family) { mutableSetOf() } += destination[0].toInt() and 0x80
            }
        }
        // Each row becomes a salted hex signature, and the same row and salt always give the same
        // string.
        val digest = MessageDigest.getInstance("SHA-256").apply {
            update(salt)
            update(row.getByteArray(0, 12))
            update(family.toByte())
            update(prefix.toByte())
            // The destination at 12 and the next hop at 44 must both repeat the row's family, or
            // the whole decode fails; IPv6 also hashes the 4-byte scope id at offset 24.
            for (offset in listOf(12L, 44L)) {
                require((row.getShort(offset).toInt() and 0xffff) == family)
                update(row.getByteArray(offset + if (family == 2) 4 else 8, if (family == 2) 4 else 16))
                if (family == 23) update(row.getByteArray(offset + 24, 4))
            }
            // The 4-byte metric at offset 84 is hashed too, so a metric change alone alters the
            // path id.
            update(row.getByteArray(84L, 4))
        }.digest().joinToString(separator = "", transform = { "%02x".format(it.toInt() and 0xff) })
        signatures += digest
    }
    val coveringRoute = present || split.values.any { it.size == 2 }
    if (!coveringRoute) return NetworkSnapshot(null, false, null)
    val overall = MessageDigest.getInstance("SHA-256")
    // Deduplicating and sorting makes the path id independent of row order and repeated rows.
    signatures.distinct().sorted().forEach { overall.update(it.toByteArray(Charsets.US_ASCII)) }
    // The path id is the SHA-256 of the sorted, distinct row signatures, written as 64 lowercase
    // hex characters.
    return NetworkSnapshot(overall.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }, true, null)
}
