/*
 * Collects a flow of strings and shows each one as a snackbar. Because showSnackbar suspends,
 * messages appear one after another.
 */
package ru.garsario.garsario.feature.feed.ui

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

private class SnackbarCollector(private val snackbar: SnackbarHostState) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        snackbar.showSnackbar(value)
    }
}
