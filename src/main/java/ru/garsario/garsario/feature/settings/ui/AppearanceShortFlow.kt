/*
 * Maps a flow of Appearance values to short labels by collecting the source through
 * AppearanceShortFlowCollector, which emits one label per value.
 */
package ru.garsario.garsario.feature.settings.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import ru.garsario.garsario.core.theme.Appearance

internal class AppearanceShortFlow(
    private val source: Flow<Appearance>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(AppearanceShortFlowCollector(collector))
    }
}
