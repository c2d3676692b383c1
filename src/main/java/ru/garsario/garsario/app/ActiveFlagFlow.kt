/*
 * Exposes the source state flow as a flow of its active flag, with no buffering or filtering of
 * repeated values.
 */
package ru.garsario.garsario.app

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import ru.garsario.garsario.core.calls.engine.CallEngineState

internal class ActiveFlagFlow(
    private val source: Flow<CallEngineState>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collection subscribes to the source again, wrapping the caller's collector.
        source.collect(ActiveFlagCollector(collector))
    }
}
