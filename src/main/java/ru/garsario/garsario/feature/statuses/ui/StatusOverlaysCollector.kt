package ru.garsario.garsario.feature.statuses.ui

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * Коллектор событий экрана статусов — показывает [StatusesEvent.Toast] как снэкбар, запуская
 * показ в [scope], чтобы не блокировать сбор событий.
 */
internal class StatusOverlaysCollector(
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState,
) : FlowCollector<StatusesEvent> {
    override suspend fun emit(e: StatusesEvent) {
        // showSnackbar suspends until the snackbar is dismissed, so launching in scope lets emit
        // return and the next event be collected at once.
        when (e) {
            is StatusesEvent.Toast -> scope.launch { snackbar.showSnackbar(e.text) }
        }
    }
}
