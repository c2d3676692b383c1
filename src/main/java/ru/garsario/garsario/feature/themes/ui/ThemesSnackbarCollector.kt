/*
 * Collector that shows each emitted string in the given snackbar host.
 */
package ru.garsario.garsario.feature.themes.ui

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

/** Показывает пришедший сообщением в Snackbar текст. */
private class ThemesSnackbarCollector(private val snackbar: SnackbarHostState) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // showSnackbar suspends until the snackbar is dismissed, which delays the next emission.
        snackbar.showSnackbar(value)
    }
}
