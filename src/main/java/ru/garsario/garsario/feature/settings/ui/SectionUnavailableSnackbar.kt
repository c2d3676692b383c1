package ru.garsario.garsario.feature.settings.ui

import androidx.compose.material3.SnackbarHostState

/** Сообщение о недоступном разделе настроек звонков. */
internal suspend fun showDiagnosticsUnavailable(snackbar: SnackbarHostState) {
    // Suspends until the snackbar is dismissed or times out.
    snackbar.showSnackbar("Этот раздел пока недоступен")
}
