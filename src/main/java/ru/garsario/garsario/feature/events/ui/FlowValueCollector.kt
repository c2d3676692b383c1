package ru.garsario.garsario.feature.events.ui

import kotlinx.coroutines.flow.FlowCollector

/**
 * Passes each emitted value straight to onValue, so equality rests on the wrapped callback.
 */
internal class FlowValueCollector<T>(
    private val onValue: (T) -> Unit,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        onValue(value)
    }

    // Two collectors are equal when they wrap the same callback.
    override fun equals(other: Any?): Boolean =
        other is FlowValueCollector<*> && other.onValue == onValue

    /**
     * Hashes the callback so it stays consistent with equals.
     */
    override fun hashCode(): Int = onValue.hashCode()
}
