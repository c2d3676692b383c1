/*
 * Each string waits in emit until its snackbar is dismissed, because showSnackbar suspends until
 * then, so queued messages show one after another.
 */
package ru.garsario.garsario.feature.tree.ui

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

// Показывает каждое полученное сообщение в Snackbar экрана.
internal class RelativesTreeSnackbarCollector(private val snackbar: SnackbarHostState) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        snackbar.showSnackbar(value)
    }
}
