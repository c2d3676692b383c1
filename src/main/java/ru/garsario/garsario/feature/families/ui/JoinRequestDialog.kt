/*
 * Shows a dialog for asking to join a family, with an optional introduction message. The draft
 * lives in saveable local state and is capped at JOIN_MESSAGE_MAX characters while typing. On send
 * it is trimmed, so blank text reaches onSend as null. The caller owns the sending flag: while it
 * is true, the buttons and the field are disabled and the dialog cannot be dismissed, so the
 * caller must clear the flag or remove the dialog when the request ends.
 */
package ru.garsario.garsario.feature.families.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.ui.motion.OutlinedTextField
import ru.garsario.garsario.ui.motion.TextButton

/** Лимит на текст заявки. */
const val JOIN_MESSAGE_MAX = 500

/**
 * Модалка подачи заявки на вступление в семью.
 *
 * - Заголовок: имя семьи, в которую идёт заявка.
 * - Описание: что произойдёт дальше (модератор одобряет).
 * - Опциональное сообщение «представьтесь», до [JOIN_MESSAGE_MAX] симв.;
 *   пустое (после trim) отправляется как null.
 * - Кнопки: «Отмена» и «Отправить».
 */
@Composable
fun JoinRequestDialog(
    familyName: String,
    sending: Boolean,
    onSend: (message: String?) -> Unit,
    onDismiss: () -> Unit,
) {
    // rememberSaveable keeps the draft across configuration changes such as rotation, and it
    // starts empty each time the dialog enters composition.
    var message by rememberSaveable { mutableStateOf("") }
    // Back press and outside taps are ignored while sending, just like the disabled Cancel button.
    // On confirm, "  Hi  " is sent as "Hi" and "   " is sent as null.
    AlertDialog(
        onDismissRequest = { if (!sending) onDismiss() },
        confirmButton = {
            TextButton(
                onClick = { onSend(message.trim().ifEmpty { null }) },
                enabled = !sending,
            ) { Text("Отправить") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !sending) { Text("Отмена") }
        },
        title = { Text("Вступить в «$familyName»?") },
        text = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    "Модератор фамилии получит заявку и подтвердит её.",
                    style = MaterialTheme.typography.bodyLarge,
                )
                Spacer(Modifier.height(12.dp))
                // take truncates instead of rejecting, so a 600-character paste keeps its first
                // 500 characters. The cap is applied before trimming, so surrounding spaces count
                // toward it. maxLines limits only the visible height, not the length.
                OutlinedTextField(
                    value = message,
                    onValueChange = { message = it.take(JOIN_MESSAGE_MAX) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Сообщение (опционально)") },
                    enabled = !sending,
                    maxLines = 5,
                    minLines = 2,
                    placeholder = { Text("Представьтесь в двух словах") },
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Sentences,
                    ),
                )
            }
        },
    )
}
