/*
 * Flow collector that hands each emitted string to SnackbarHostState.showSnackbar.
 */
package ru.garsario.garsario.feature.families.ui

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Показывает каждое полученное сообщение в [SnackbarHostState].
 */
internal class SnackbarMessageCollector(
    private val snackbar: SnackbarHostState,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // showSnackbar suspends until the snackbar is dismissed, so messages are shown one after
        // another.
        snackbar.showSnackbar(value)
    }
}
