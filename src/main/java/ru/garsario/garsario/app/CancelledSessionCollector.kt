/*
 * Receives pairs from a flow and, for each one, asks appStartup's calls component to cancel the
 * matching waiting session, one call per pair.
 */
package ru.garsario.garsario.app

import kotlinx.coroutines.flow.FlowCollector

internal class CancelledSessionCollector(private val appStartup: AppStartup) : FlowCollector<Pair<String, String>> {
    override suspend fun emit(value: Pair<String, String>) {
        // The first element is the room and the second the call; swapping them cancels a different
        // session.
        val (room, call) = value
        appStartup.calls.cancelWaitingSession(room, call)
    }
}
