package ru.garsario.garsario.feature.tree.formal.ui

import androidx.compose.material3.SnackbarHostState

/** Показывает текст ошибки в снекбаре. */
internal suspend fun SnackbarHostState.showErrorSnackbar(error: String) {
    // The text is shown as given; suspends until dismissed.
    showSnackbar(error)
}
