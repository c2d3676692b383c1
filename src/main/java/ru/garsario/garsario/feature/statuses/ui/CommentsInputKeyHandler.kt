/*
 * Handles key presses in the comment input. An unshifted Enter sends the current draft unless
 * state says a send is already running.
 */
package ru.garsario.garsario.feature.statuses.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

// Enter без Shift отправляет комментарий;
// Shift+Enter даёт перенос строки. На отпускании работа не выполняется.
private class CommentsInputKeyHandler(
    private val state: CommentsState,
    private val onSend: (String) -> Unit,
    private val draft: MutableState<String>,
) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        // draft.value is read at press time, so one handler can serve while the user keeps typing.
        val isEnter = e.type == KeyEventType.KeyDown && e.key == Key.Enter && !e.isShiftPressed

        if (isEnter && !state.sending) {
            // The draft goes out untrimmed and is not cleared here; emptying it depends on a Sent
            // event.
            onSend(draft.value)
        }
        return isEnter
    }
}
