/*
 * Shows each emitted string as a snackbar. Emit suspends while the snackbar is shown, so the next
 * message waits its turn.
 */
package ru.garsario.garsario.feature.chats.ui.list

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

internal class SnackbarCollector(private val snackbar: SnackbarHostState) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        snackbar.showSnackbar(value)
    }
}
