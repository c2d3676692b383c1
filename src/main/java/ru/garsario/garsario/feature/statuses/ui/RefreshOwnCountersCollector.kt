package ru.garsario.garsario.feature.statuses.ui

import kotlinx.coroutines.flow.FlowCollector

/** На каждый сигнал обновляет счётчики своих статусов. */
internal class RefreshOwnCountersCollector(
    private val viewModel: StatusesViewModel,
) : FlowCollector<Unit> {
    /**
     * The next signal is handled only after this refresh returns.
     */
    override suspend fun emit(value: Unit) { viewModel.refreshOwnCounters() }
}
