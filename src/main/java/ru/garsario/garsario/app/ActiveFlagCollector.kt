/*
 * Adapts a Boolean collector so it can receive CallEngineState values, passing on only each
 * state's active flag.
 */
package ru.garsario.garsario.app

import kotlinx.coroutines.flow.FlowCollector
import ru.garsario.garsario.core.calls.engine.CallEngineState

internal class ActiveFlagCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<CallEngineState> {
    override suspend fun emit(value: CallEngineState) {
        collector.emit(value.active)
    }
}
