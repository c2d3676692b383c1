package ru.garsario.garsario.feature.calls.screen

import androidx.compose.runtime.State
import androidx.compose.ui.unit.Dp

import kotlinx.coroutines.flow.FlowCollector

/** Передать каждое значение отступа в актуальный колбэк из State. */
internal class ReportClearanceCollector(
    private val reportClearance: State<(Dp) -> Unit>,
) : FlowCollector<Dp> {
    override suspend fun emit(value: Dp) {
        // State is read on each emit, so the latest callback is used without restarting
        // collection.
        reportClearance.value(value)
    }
}
