/*
 * Shows each string the flow emits as a snackbar; emit suspends until showSnackbar returns, so
 * messages appear one after another.
 */
package ru.garsario.garsario.feature.profile.ui

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

private class SnackbarMessageCollector(private val snackbar: SnackbarHostState) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        snackbar.showSnackbar(value)
    }
}
