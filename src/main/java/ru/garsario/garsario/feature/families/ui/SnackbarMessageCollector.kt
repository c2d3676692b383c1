package ru.garsario.garsario.feature.families.ui

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

/** Коллектор сообщений для Snackbar: любое сообщение показываем как есть. */
internal class SnackbarMessageCollector(
    private val snackbar: SnackbarHostState,
) : FlowCollector<String> {
    /**
     * showSnackbar suspends until the snackbar closes, so messages show one at a time; its result
     * is dropped.
     */
    override suspend fun emit(value: String) = snackbar.showSnackbar(value).let { Unit }
}
