/*
 * Shows a message in the given snackbar host, suspending until it is dismissed.
 */
package ru.garsario.garsario.feature.channels

import androidx.compose.material3.SnackbarHostState

internal suspend fun showChannelSnackbar(snackbar: SnackbarHostState, message: String) {
    snackbar.showSnackbar(message)
}
