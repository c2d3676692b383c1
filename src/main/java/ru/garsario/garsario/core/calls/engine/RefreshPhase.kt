package ru.garsario.garsario.core.calls.engine

import kotlinx.coroutines.delay

/** Waits out the rest of the one-second interval, then refreshes the phase. */
suspend fun GroupCallEngine.awaitRefreshPhase(since: Long) {
    // since 400 waits 600 ms; since 1000 or more returns at once.
    delay(1000 - since)
    phaseTimer = null
    refreshPhase()
}
