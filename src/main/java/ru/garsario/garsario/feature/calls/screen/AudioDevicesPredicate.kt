/*
 * Suspending predicate that is true once an engine state lists at least one audio device.
 */
package ru.garsario.garsario.feature.calls.screen

import ru.garsario.garsario.core.calls.engine.CallEngineState

internal class AudioDevicesPredicate : suspend (CallEngineState) -> Boolean {
    override suspend fun invoke(
        it: CallEngineState
    ): Boolean = it.audioDevices.isNotEmpty()
}
