/*
 * Shows a dialog for sending shared files or forwarding messages to chosen chats. It is driven by
 * the shared ContentShareRequests.request flow: a non-null request opens the dialog, and setting
 * it to null closes it. The view model supplies the previews, the chat list, display names, the
 * busy flag, the IDs of chats already sent to, and any error. Selection and search text live only
 * for the current request.
 */
package ru.garsario.garsario.app.shell

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.garsario.garsario.app.di.xionViewModel
import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.feature.chats.ui.chat.ChatAttachmentPreview
import ru.garsario.garsario.feature.chats.ui.list.chatDisplayTitle
import ru.garsario.garsario.ui.motion.OutlinedTextField
import ru.garsario.garsario.ui.motion.TextButton

/**
 * For direct chats, the peer's name from names is used; if peerId is null or not in the map, the
 * title falls back to chatDisplayTitle.
 */
fun recipientTitle(chat: ChatSummary, names: Map<String, String>): String =
    when {
        chat.type == "direct" -> chat.peerId?.let(names::get) ?: chatDisplayTitle(chat)
        else -> chatDisplayTitle(chat)
    }

@Composable
internal fun ContentShareHost(vm: ContentShareViewModel = xionViewModel()) {
    // All flows are collected before the null check, so their subscriptions exist whether or not
    // the dialog is shown.
    val previews = vm.previews.collectAsStateWithLifecycle().value
    val request = ContentShareRequests.request.collectAsStateWithLifecycle().value
    val chats = vm.chats.collectAsStateWithLifecycle().value
    val names = vm.names.names.collectAsStateWithLifecycle().value
    val busy = vm.busy.collectAsStateWithLifecycle().value
    val done = vm.completed.collectAsStateWithLifecycle().value
    val error = vm.error.collectAsStateWithLifecycle().value
    if (request == null) return
    // Keyed on request, so each new request starts with an empty selection and search.
    var selected by remember(request) { mutableStateOf(setOf<String>()) }
    var query by remember(request) { mutableStateOf("") }
    // Clears view-model state once per distinct request.
    LaunchedEffect(request) { vm.reset() }
    // While busy, dismissal is ignored. The count excludes chats already done: selected {a,b} with
    // done {a} gives "Отправить (1)". The send callback closes the dialog by clearing the request.
    AlertDialog(
        onDismissRequest = { if (!busy) ContentShareRequests.request.value = null },
        confirmButton = { TextButton({ vm.send(selected, request) { ContentShareRequests.request.value = null } }, enabled = !busy && selected.subtract(done).isNotEmpty()) { Text("Отправить (${selected.subtract(done).size})") } },
        dismissButton = { TextButton({ ContentShareRequests.request.value = null }, enabled = !busy) { Text("Отмена") } },
        title = { Text(if (request.files.isEmpty()) "Переслать" else "Отправить файлы") },
        text = { Column {
            // Forwarded message previews are shown only while the preview flow has content.
            (vm.currentPreviews().takeIf { previews.isNotEmpty() } ?: emptyList()).forEach { message -> ChatAttachmentPreview(message.senderName, message.text, message.attachments, modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp)) }
            if (request.files.isNotEmpty()) Text("Как документы, без изменения оригиналов: ${request.files.joinToString { it.name }}")
            OutlinedTextField(query, { query = it }, label = { Text("Поиск") }, singleLine = true)
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            LazyColumn(Modifier.heightIn(max = 380.dp)) {
                // System and read-only chats are hidden. The trimmed query is matched
                // case-insensitively against the displayed title, and an empty query matches every
                // chat.
                items(chats.filter { !it.isSystem && !it.readOnly && recipientTitle(it, names).contains(query.trim(), ignoreCase = true) }, key = { it.id }) { chat ->
                    // Chats already sent to stay checked and can no longer be toggled.
                    val sent = chat.id in done
                    // A click toggles the chat's membership in selected, but only when not busy
                    // and not yet sent.
                    Row(Modifier.fillMaxWidth().clickable(enabled = !busy && !sent) { selected = if (chat.id in selected) selected - chat.id else selected + chat.id }, verticalAlignment = Alignment.CenterVertically) {
                        // onCheckedChange is null, so the Row's clickable is the only toggle.
                        Checkbox(checked = sent || chat.id in selected, onCheckedChange = null, enabled = !busy && !sent)
                        Text(recipientTitle(chat, names))
                    }
                }
            }
        } }
    )
}
