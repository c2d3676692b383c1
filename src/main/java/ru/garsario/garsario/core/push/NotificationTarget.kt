/*
 * Reveals one target message in up to three steps: a local lookup, a fetch only if the local step
 * finds nothing, then reveal. current() is rechecked around each step. Any exception other than
 * cancellation becomes UNAVAILABLE while the target is still current, and STALE otherwise.
 */
package ru.garsario.garsario.core.push

import java.util.concurrent.CancellationException

/** После каждой приостановки актуальность цели проверяется заново. */
suspend fun priorityReveal(message: String, current: () -> Boolean, local: suspend () -> Boolean, fetch: suspend () -> Boolean, reveal: suspend () -> Boolean): PriorityRevealResult {
    // A malformed id is INVALID before any currency check or loading.
    if (targetHint(message) == null) return PriorityRevealResult.INVALID
    if (!current()) return PriorityRevealResult.STALE
    try {
        var known = local()
        if (!current()) return PriorityRevealResult.STALE
        if (!known) {
            known = fetch()
            // A failed fetch counts as UNAVAILABLE only while the target is still current,
            // otherwise STALE.
            if (!known) return if (current()) PriorityRevealResult.UNAVAILABLE else PriorityRevealResult.STALE
        }
        if (!current()) return PriorityRevealResult.STALE
        val revealed = reveal()
        // If reveal returns false while the target is still current, the result is UNAVAILABLE.
        return when { revealed -> PriorityRevealResult.SHOWN; current() -> PriorityRevealResult.UNAVAILABLE; else -> PriorityRevealResult.STALE }
    } catch (e: CancellationException) { throw e } catch (_: Exception) { return if (current()) PriorityRevealResult.UNAVAILABLE else PriorityRevealResult.STALE }
}
