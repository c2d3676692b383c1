package ru.garsario.garsario.feature.statuses.ui

import kotlinx.coroutines.flow.FlowCollector

/** При каждом изменении набора повторно вызывает dropReported(). */
internal class ReportedDropCollector(
    private val viewModel: StatusesViewModel,
) : FlowCollector<Set<String>> {
    /**
     * The set's contents are unused; any change triggers a re-filter.
     */
    override suspend fun emit(value: Set<String>) { viewModel.dropReported() }
}
