package ru.garsario.garsario.feature.chats.ui.list

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Коллектор сообщений snackbar в архив-варианте списка чатов.
 */
internal class ArchivedChatsSnackbarCollector(
    /** Состояние хоста snackbar. */
    private val snackbar: SnackbarHostState,
) : FlowCollector<String> {

    /** Показать полученное сообщение. */
    override suspend fun emit(value: String) {
        // showSnackbar suspends until this snackbar is dismissed, so later messages wait their
        // turn instead of replacing it.
        snackbar.showSnackbar(value)
    }
}
