package ru.garsario.garsario.feature.chats.ui.info

import androidx.compose.material3.SnackbarHostState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import ru.garsario.garsario.feature.chats.ui.media.view.MediaFileOpener

// Открывает вложение документа; если открыватель вернул текст ошибки,
// он показывается в снекбаре.
internal fun openAndReport(
    opener: MediaFileOpener,
    d: DocEntry,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    snack: (CoroutineScope, SnackbarHostState, String) -> Unit,
) {
    // A null result from open shows no snackbar; any non-null text goes to snack unchanged, with
    // the same scope.
    scope.launch {
        opener.open(d.attachment)?.let { snack(scope, snackbar, it) }
    }
}
