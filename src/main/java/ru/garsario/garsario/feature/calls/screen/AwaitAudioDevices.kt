/*
 * Suspends until the engine state flow emits a state with audio devices, then returns that state.
 */
package ru.garsario.garsario.feature.calls.screen

import kotlinx.coroutines.flow.first

internal class AwaitAudioDevices (
    private val viewModel: CallScreenViewModel
) {
    suspend fun run() = viewModel.engine.state.first(
        AudioDevicesPredicate()
    )
}
