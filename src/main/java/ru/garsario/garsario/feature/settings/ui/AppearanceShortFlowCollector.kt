/*
 * Used by AppearanceShortFlow: it turns each received Appearance into its short label with
 * appearanceShortLabel and emits the labels downstream in order.
 */
package ru.garsario.garsario.feature.settings.ui

import kotlinx.coroutines.flow.FlowCollector
import ru.garsario.garsario.core.theme.Appearance
import ru.garsario.garsario.feature.themes.ui.appearanceShortLabel

internal class AppearanceShortFlowCollector(
    private val downstream: FlowCollector<String>,
) : FlowCollector<Appearance> {
    override suspend fun emit(value: Appearance) {
        downstream.emit(appearanceShortLabel(value))
    }
}
