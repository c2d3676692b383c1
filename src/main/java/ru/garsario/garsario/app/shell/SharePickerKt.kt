/*
 * Shows a dialog for choosing which chats receive a set of files. It keeps the search text and the
 * chosen chat ids as Compose state, and the chosen ids reset whenever `files` changes. The list
 * shows only chats that are not read-only and whose display title contains the search text.
 * Tapping a row either toggles it or replaces the choice with that one chat, depending on whether
 * `onPickMany` is given. Confirming sends the chosen chats that are not in `completed`, either all
 * of them through `onPickMany` or the first through `onPick`.
 */
package ru.garsario.garsario.app.shell

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import java.io.File

import ru.garsario.garsario.core.util.RuPlural
import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.feature.chats.ui.list.chatDisplayTitle
import ru.garsario.garsario.ui.avatar.AvatarNonUserReason
import ru.garsario.garsario.ui.avatar.avatarChatReason
import ru.garsario.garsario.ui.avatar.avatarChatUserId
import ru.garsario.garsario.ui.avatar.UserAvatar
import ru.garsario.garsario.ui.motion.OutlinedTextField
import ru.garsario.garsario.ui.motion.TextButton

/**
 * `completed` holds ids of chats already handled: their rows stay checked but cannot be tapped,
 * and they are never sent again. `enabled = false` locks every row and both buttons.
 */
@Composable
fun SharePickerDialog(
    files: List<File>,
    chats: List<ChatSummary>,
    onPick: (ChatSummary) -> Unit,
    onCancel: () -> Unit,
    onPickMany: ((List<ChatSummary>) -> Unit)? = null,
    enabled: Boolean = true,
    completed: Set<String> = emptySet(),
    explanation: String? = null,
) {
    // Not keyed, so the search text survives a change of `files`, unlike the selection below.
    var query by remember { mutableStateOf("") }
    // Выбор сбрасывается при смене набора файлов.
    var selected by remember(files) { mutableStateOf<Set<String>>(emptySet()) }
    // Фильтр — по подстроке в названии чата. Чаты только для чтения в список не попадают.
    val shown = remember(query, chats) {
        // For example, an input of "  Work " becomes "work". A blank query matches every chat that
        // is not read-only.
        val q = query.trim().lowercase()
        chats.filter {
            !it.readOnly && (q.isEmpty() || chatDisplayTitle(it).lowercase().contains(q))
        }
    }

    // One file shows its quoted name, for example «a.pdf». Any other count, including zero, shows
    // the number and the word form that `RuPlural.choose` picks for it.
    val target = if (files.size == 1) "«${files.first().name}»" else "${files.size} ${RuPlural.choose(files.size, "файл", "файла", "файлов")}"

    AlertDialog(
        onDismissRequest = onCancel,
        title = { Text("Отправить $target") },
        // С [onPickMany] тап тогглит выбор, «Отправить» шлёт во все выбранные. Без [onPickMany]
        // тап по чату заменяет выбор этим чатом, отправка — в него одного.
        text = {
            Column {
                if (explanation != null) {
                    Text(explanation)
                }
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    label = { Text("Поиск чата") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.padding(4.dp))
                LazyColumn(Modifier.fillMaxWidth().heightIn(max = 380.dp)) {
                    // Keying by chat id keeps each row tied to its chat while filtering reorders
                    // the list.
                    items(shown, key = { it.id }) { c ->
                        val title = chatDisplayTitle(c)
                        // Rows for completed chats ignore taps, so their ids cannot enter or leave
                        // `selected`.
                        val rowModifier = Modifier.fillMaxWidth().clickable(enabled = enabled && c.id !in completed) {
                            if (onPickMany == null) {
                                selected = setOf(c.id)
                            } else {
                                // With `selected = {a}`, tapping `a` gives `{}` and tapping `b`
                                // gives `{a, b}`.
                                selected = if (c.id in selected) selected - c.id else selected + c.id
                            }
                        }.padding(vertical = 8.dp)
                        Row(rowModifier, verticalAlignment = Alignment.CenterVertically) {
                            // `onCheckedChange = null` leaves the click to the row. A completed
                            // chat shows as checked even when it is not in `selected`.
                            Checkbox(checked = c.id in selected || c.id in completed, onCheckedChange = null, enabled = enabled && c.id !in completed)
                            // When `avatarChatReason` yields null, `UnknownIdentity` is passed
                            // instead.
                            UserAvatar(c.avatarUrl, title, size = 36.dp, userId = avatarChatUserId(c), nonUserReason = avatarChatReason(c) ?: AvatarNonUserReason.UnknownIdentity)
                            Spacer(Modifier.width(12.dp))
                            Text(title, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    val targets = chats.filter { !it.readOnly && it.id in selected && it.id !in completed }
                    onPickMany?.invoke(targets) ?: targets.firstOrNull()?.let(onPick)
                },
                enabled = enabled && chats.any { it.id in selected && it.id !in completed },
            ) {
                // The count and the send action both scan the full `chats` list, not `shown`. This
                // means chats chosen earlier but hidden by the current search are still counted
                // and sent. When `onPickMany` is set, its call returns Unit, so the elvis branch
                // never reaches `onPick`.
                Text("Отправить (${chats.count { it.id in selected && it.id !in completed }})")
            }
        },
        dismissButton = { TextButton(onClick = onCancel, enabled = enabled) { Text("Отмена") } },
    )
}
