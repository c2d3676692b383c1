/*
 * Serves as the FlowCollector handed to collect, turning emitted strings into snackbar messages.
 */
package ru.garsario.garsario.feature.feed.ui

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

// Показывает каждое сообщение из потока в снекбаре.
@Suppress("UNCHECKED_CAST")
internal class CommentsSnackbarCollector(private val snackbar: SnackbarHostState) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // showSnackbar suspends until the snackbar is dismissed or acted on, so later messages
        // wait their turn.
        snackbar.showSnackbar(value)
    }
}
