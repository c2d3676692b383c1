package ru.garsario.garsario.core.calls.engine

import kotlinx.coroutines.flow.FlowCollector

/**
 * Hangs up the active call when the user gets signed out.
 */
internal class SignedInCollector(
    private val engine: GroupCallEngine,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Only a false value during an active call hangs up; true values are ignored.
        if (!value && engine.active) {
            engine.log.add("вход завершён во время звонка — кладём трубку")
            engine.leaveNow()
        }
    }
}
