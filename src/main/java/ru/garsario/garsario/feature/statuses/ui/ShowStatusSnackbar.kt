/*
 * Suspends the caller until the shown snackbar is dismissed or times out.
 */
package ru.garsario.garsario.feature.statuses.ui

import androidx.compose.material3.SnackbarHostState

/** Показывает [message] в снэкбаре [snackbar]. */
internal suspend fun showStatusSnackbar(
    snackbar: SnackbarHostState,
    message: String,
) {
    snackbar.showSnackbar(message)
}
