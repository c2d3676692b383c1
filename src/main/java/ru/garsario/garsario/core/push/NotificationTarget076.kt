package ru.garsario.garsario.core.push

import java.util.concurrent.CancellationException

/** После каждой приостановки актуальность цели проверяется заново. */
suspend fun priorityReveal076(message: String, current: () -> Boolean, local: suspend () -> Boolean, fetch: suspend () -> Boolean, reveal: suspend () -> Boolean): PriorityRevealResult076 {
    // A malformed id is INVALID before any currency check or loading.
    if (targetHint076(message) == null) return PriorityRevealResult076.INVALID
    if (!current()) return PriorityRevealResult076.STALE
    try {
        var known = local()
        if (!current()) return PriorityRevealResult076.STALE
        if (!known) {
            known = fetch()
            // A failed fetch counts as UNAVAILABLE only while the target is still current,
            // otherwise STALE.
            if (!known) return if (current()) PriorityRevealResult076.UNAVAILABLE else PriorityRevealResult076.STALE
        }
        if (!current()) return PriorityRevealResult076.STALE
        val revealed = reveal()
        return when { revealed -> PriorityRevealResult076.SHOWN; current() -> PriorityRevealResult076.UNAVAILABLE; else -> PriorityRevealResult076.STALE }
    } catch (e: CancellationException) { throw e } catch (_: Exception) { return if (current()) PriorityRevealResult076.UNAVAILABLE else PriorityRevealResult076.STALE }
}
