/*
 * Suspends the caller until the snackbar showing the message is dismissed.
 */
package ru.garsario.garsario.feature.feed.ui

import androidx.compose.material3.SnackbarHostState

internal suspend fun showCommentSnackbar(
    snackbar: SnackbarHostState,
    message: String
) {
    snackbar.showSnackbar(message)
}
