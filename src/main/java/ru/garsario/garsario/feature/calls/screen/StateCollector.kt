/*
 * Passes each engine state from a collected flow to the view model's onState, in emission order.
 */
package ru.garsario.garsario.feature.calls.screen

import kotlinx.coroutines.flow.FlowCollector
import ru.garsario.garsario.core.calls.engine.CallEngineState

internal class StateCollector (
    private val viewModel: CallScreenViewModel
) : FlowCollector<CallEngineState> {
    /**
     * The upstream flow waits for this call to return, so a slow onState delays the next state.
     */
    override suspend fun emit(value: CallEngineState) {
        viewModel.onState(
            value
        )
    }
}
