/*
 * Holds a fixed message and shows it as a snackbar when invoked, suspending until it is dismissed.
 */
package ru.garsario.garsario.feature.profile.ui

import androidx.compose.material3.SnackbarHostState

internal class ShowPickedMessage(
    private val snackbar: SnackbarHostState,
    private val message: String,
) {
    suspend operator fun invoke() { snackbar.showSnackbar(message) }
}
