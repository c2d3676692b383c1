/*
 * Holds a snackbar host and one fixed message; show() suspends while showSnackbar displays it.
 */
package ru.garsario.garsario.feature.profile.ui

import androidx.compose.material3.SnackbarHostState

private class PickerSnackbarAction(
    private val snackbar: SnackbarHostState,
    private val message: String,
) {
    suspend fun show() {
        snackbar.showSnackbar(message)
    }
}
