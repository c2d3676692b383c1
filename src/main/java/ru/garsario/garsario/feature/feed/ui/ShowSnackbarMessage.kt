/*
 * Shows a message on the snackbar host and suspends until that snackbar finishes.
 */
package ru.garsario.garsario.feature.feed.ui

import androidx.compose.material3.SnackbarHostState

private suspend fun showSnackbarMessage(snackbar: SnackbarHostState, message: String) {
    snackbar.showSnackbar(message)
}
