/*
 * Handles comment-screen events collected from a flow: a Message shows a snackbar with its text,
 * and Sent empties the draft state.
 */
package ru.garsario.garsario.feature.statuses.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

private class CommentsEventCollector(
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState,
    private val draft: MutableState<String>,
) : FlowCollector<CommentsEvent> {
    override suspend fun emit(e: CommentsEvent) {
        when (val event = e) {
            is CommentsEvent.Message -> scope.launch { snackbar.showSnackbar(event.text) }
            CommentsEvent.Sent -> draft.value = ""
        }
    }
}
