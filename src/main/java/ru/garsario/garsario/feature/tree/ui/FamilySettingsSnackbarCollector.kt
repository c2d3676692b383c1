/*
 * A flow collector that turns each one-off message string it receives into a snackbar.
 */
package ru.garsario.garsario.feature.tree.ui

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Коллектор разовых сообщений — показывает каждое в [SnackbarHostState].
 */
internal class FamilySettingsSnackbarCollector(
    private val snackbarHostState: SnackbarHostState,
) : FlowCollector<String> {
    override suspend fun emit(message: String) {
        // showSnackbar suspends until dismissed, so collected messages are shown one at a time.
        snackbarHostState.showSnackbar(message)
    }
}
