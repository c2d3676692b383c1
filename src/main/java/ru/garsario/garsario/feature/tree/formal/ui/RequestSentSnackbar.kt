/*
 * Shows a fixed snackbar confirming that a request went to the moderator.
 */
package ru.garsario.garsario.feature.tree.formal.ui

import androidx.compose.material3.SnackbarHostState

/** Снекбар об отправке заявки модератору. */
internal suspend fun SnackbarHostState.showRequestSentSnackbar() {
    // Suspends until the snackbar is dismissed.
    showSnackbar("Заявка отправлена модератору на рассмотрение")
}
