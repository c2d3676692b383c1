package ru.garsario.garsario.feature.settings.ui

import androidx.compose.material3.SnackbarHostState

/** Подсказка, что функция доступна только в установленном HEON. */
internal suspend fun showInstalledSnackbar(snackbar: SnackbarHostState) {
    // Suspends until the snackbar is dismissed or its action is performed.
    snackbar.showSnackbar("Доступно в установленном HEON")
}
