/*
 * Shows each emitted string in the given SnackbarHostState. showSnackbar suspends until the
 * message is dismissed, so collection pauses on each message.
 */
package ru.garsario.garsario.feature.moderation.ui

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

/** [FlowCollector] одноразовых сообщений -> показ в Snackbar. */
internal class SnackbarCollector(private val snackbar: SnackbarHostState) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        snackbar.showSnackbar(value)
    }
}
