/*
 * Hands samples out oldest first, in batches of up to 20 per take. Recording needs enabled;
 * account (on a real owner change) and clear (always) bump the generation, empty the queue and
 * reset enabled, so each new owner starts disabled.
 */
package ru.garsario.garsario.core.runtime

import java.util.ArrayDeque
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import retrofit2.HttpException

// Bounded by owner and monotonic generation. A sample is only kept while the owner
// and generation it was started under are still current; at most 100 are held.
@Singleton
class DiagnosticBuffer @Inject constructor() {
    private val samples = ArrayDeque<DiagnosticSample>()
    @Volatile private var owner: String? = null
    @Volatile private var generation: Long = 0
    @Volatile var enabled: Boolean = false

    fun currentOwner(): String? = owner
    fun currentEpoch(): Long = generation

    @Synchronized fun account(user: String?) { if (owner != user) { generation++; owner = user; samples.clear(); enabled = false } }
    @Synchronized fun add(sample: DiagnosticSample, expectedOwner: String? = owner, expectedEpoch: Long = generation) {
        if (!enabled || expectedOwner == null || owner != expectedOwner || generation != expectedEpoch) return
        // Unknown kind or outcome labels are dropped silently; matching is exact and
        // case-sensitive.
        if (sample.kind !in setOf("http", "upload", "sync", "crash") || sample.outcome !in setOf("ok", "network", "4xx", "5xx", "cancelled")) return
        if (samples.size >= 100) samples.removeFirst()
        // Durations are clamped to 0..600000 ms, so a 15-minute call is stored as 600000.
        samples.addLast(sample.copy(durationMs = sample.durationMs.coerceIn(0L, 10 * 60_000L)))
    }
    @Synchronized fun take(user: String, max: Int = 20): List<DiagnosticSample> {
        if (!enabled || owner != user) return emptyList()
        // take removes what it returns: max 50 with 7 queued yields all 7 and empties the queue,
        // and max 0 or negative yields none.
        return List(minOf(max.coerceIn(0, 20), samples.size)) { samples.removeFirst() }
    }
    @Synchronized fun clear() { generation++; samples.clear(); owner = null; enabled = false }

    /**
     * The generation is read before the block runs, so a sample is dropped if the owner was
     * switched or cleared meanwhile; exceptions are rethrown unchanged.
     */
    suspend fun <T> measure(kind: String, owner: String, block: suspend () -> T): T {
        val epoch = generation
        val started = System.nanoTime()
        var outcome = "ok"
        try { return block() }
        catch (e: CancellationException) { outcome = "cancelled"; throw e }
        catch (e: HttpException) { outcome = if (e.code() >= 500) "5xx" else "4xx"; throw e }
        catch (e: Exception) { outcome = "network"; throw e }
        finally { add(DiagnosticSample(kind, (System.nanoTime() - started) / 1_000_000, outcome), owner, epoch) }
    }
}
