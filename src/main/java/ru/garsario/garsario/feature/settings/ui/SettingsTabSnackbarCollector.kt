/*
 * Shows each collected string in a snackbar; emit suspends until dismissal, so messages appear one
 * by one.
 */
package ru.garsario.garsario.feature.settings.ui

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

private class SettingsTabSnackbarCollector(
    private val snackbar: SnackbarHostState,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        snackbar.showSnackbar(value)
    }
}
