package ru.garsario.garsario.app

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AppStartupMappedFlow5(
    private val source: Flow<*>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Each collect re-collects source through a fresh AppStartupMapCollector5.
        source.collect(AppStartupMapCollector5(collector))
    }
}
