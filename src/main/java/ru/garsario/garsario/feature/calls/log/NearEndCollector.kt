package ru.garsario.garsario.feature.calls.log

import kotlinx.coroutines.flow.FlowCollector

/** Триггер догрузки: при достижении хвоста списка запросить следующую страницу, если она есть. */
internal class NearEndCollector(
    private val state: CallsLogViewModel.UiState,
    private val onLoadMore: () -> Unit,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Loads more only while the state passed in at construction has more pages; a negative
        // index never triggers it.
        if (state.hasMore && value >= 0) onLoadMore()
    }
}
