/*
 * Displays every emitted string as a snackbar; because emit suspends until dismissal, later
 * messages wait their turn.
 */
package ru.garsario.garsario.feature.settings.ui

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

private class StatusSettingsSnackbarCollector(
    private val snackbar: SnackbarHostState,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        snackbar.showSnackbar(value)
    }
}
