/*
 * Shows each collected string as a Snackbar message.
 */
package ru.garsario.garsario.feature.profile.ui

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

/** Показывает каждое сообщение потока в Snackbar. */
private class SnackbarCollector(private val snackbar: SnackbarHostState) : FlowCollector<String> {
    /**
     * showSnackbar suspends until the snackbar is dismissed, so each later message waits its turn.
     */
    override suspend fun emit(value: String) {
        snackbar.showSnackbar(value)
    }
}
