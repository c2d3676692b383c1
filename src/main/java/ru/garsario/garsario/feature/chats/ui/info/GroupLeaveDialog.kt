/*
 * Draws the leave confirmation purely from a GroupLeaveState and leaves every state change to the
 * onConfirm and onDismiss callbacks. The caller must pass fresh state on each change, because
 * visibility, the error line, the spinner and the enabled buttons are all read from it on every
 * recomposition.
 */
package ru.garsario.garsario.feature.chats.ui.info

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.ui.motion.TextButton

/**
 * title is only placed in the question text; it is not checked or trimmed.
 */
@Composable
fun GroupLeaveDialog(
    title: String,
    state: GroupLeaveState,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The dialog renders only between confirmation and completion; once completed it disappears
    // even if confirming is still true.
    if (!state.confirming || state.completed) return
    // While a leave request is pending, back presses and outside taps are ignored and both buttons
    // are disabled, so the dialog cannot close until the server answers.
    AlertDialog(
        modifier = Modifier.testTag("group-leave-dialog-093"),
        onDismissRequest = {
            if (!state.pending) onDismiss()
        },
        title = {
            Text(
                "Выйти из группы «$title»?",
            )
        },
        text = {
            Column {
                Text(
                    "После подтверждения сервера новые сообщения и уведомления этой группы перестанут поступать. Сохранённая история останется.",
                )
                // An error and the spinner can appear together if both are set.
                state.error?.let { message ->
                    Spacer(Modifier.height(12.dp))
                    // Drawn in the theme's error colour and tagged so tests can find the message.
                    Text(
                        message,
                        color = MaterialTheme.colorScheme.error,
                        modifier = Modifier.testTag("group-leave-error-093"),
                    )
                }
                // The spinner and the waiting note sit in the same Column, so they stack under the
                // text rather than side by side.
                if (state.pending) {
                    Spacer(Modifier.height(12.dp))
                    // Fixed at 24dp so the indeterminate spinner stays small inside the dialog
                    // text.
                    CircularProgressIndicator(Modifier.size(24.dp))
                    Text("Ожидаем подтверждение сервера…")
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = onConfirm,
                enabled = !state.pending,
                modifier = Modifier.testTag("group-leave-confirm-093"),
            ) {
                // After an error the same onConfirm is offered as a retry, so confirming again
                // resends the leave request.
                Text(if (state.error == null) "Выйти" else "Повторить")
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                enabled = !state.pending,
                modifier = Modifier.testTag("group-leave-cancel-093"),
            ) {
                // Cancel calls onDismiss directly. The dialog uses the same callback for back
                // presses and outside taps when nothing is pending.
                Text("Отмена")
            }
        },
    )
}
