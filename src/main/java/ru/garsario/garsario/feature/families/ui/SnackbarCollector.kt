/*
 * Shows each emitted string as a snackbar; showSnackbar suspends until the snackbar is dismissed,
 * so messages appear one after another.
 */
package ru.garsario.garsario.feature.families.ui

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

internal class SnackbarCollector(private val snackbar: SnackbarHostState) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        snackbar.showSnackbar(value)
    }
}
