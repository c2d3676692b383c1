/*
 * Wraps a string flow so that every collection of it passes through AppStartupStart7Collector.
 */
package ru.garsario.garsario.app

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AppStartupStart7Flow(val source: Flow<String>) : Flow<String> {
    /**
     * Each collect call wraps the downstream collector in a new AppStartupStart7Collector.
     */
    override suspend fun collect(collector: FlowCollector<String>) = source.collect(AppStartupStart7Collector(collector))
}
