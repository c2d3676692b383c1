/*
 * Shows each emitted string as a snackbar; emit suspends until showSnackbar returns, so messages
 * appear one after another.
 */
package ru.garsario.garsario.feature.admin.ui

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

internal class AdminSnackbarCollector(private val snackbar: SnackbarHostState) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        snackbar.showSnackbar(value)
    }
}
