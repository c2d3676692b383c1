/*
 * Shows each collected string as a snackbar. emit suspends until it is dismissed, so messages
 * appear one at a time.
 */
package ru.garsario.garsario.feature.profile.ui

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

internal class ProfileSnackbarCollector(
    private val snackbar: SnackbarHostState,
) : FlowCollector<String> {
    override suspend fun emit(value: String) { snackbar.showSnackbar(value) }
}
