/*
 * Shows pasted or dropped files in a confirmation dialog before they are sent. The dialog holds no
 * state of its own: it renders the caller's file list and reports paste, remove, cancel and
 * confirm through callbacks, and the caller then updates the list. Files reach onPaste in two
 * ways, through the pasteAttachments modifier on the dialog and through the add-from-clipboard
 * button, and enabled gates both.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import java.io.File

import ru.garsario.garsario.ui.motion.TextButton
import ru.garsario.garsario.ui.platform.DropAndPaste
import ru.garsario.garsario.ui.platform.Dropped
import ru.garsario.garsario.ui.platform.pasteAttachments
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import ru.garsario.garsario.ui.icons.XionIcons

/**
 * Caller owns the file list; `enabled` gates confirm, paste, add and remove, but cancel stays
 * active so the dialog can always close.
 */
@Composable
fun ClipboardAttachmentDialog(
    files: List<File>,
    recipient: String?,
    enabled: Boolean,
    onPaste: (Dropped) -> Unit,
    onRemove: (File) -> Unit,
    onCancel: () -> Unit,
    onConfirm: () -> Unit
) {
    // Extension match ignores case, so "CLIP.MP4" counts as video; any single video changes the
    // button label and hint.
    val hasVideo = files.any { it.extension.lowercase() in setOf("mp4", "mov", "mkv", "avi", "webm", "m4v", "3gp") }
    // Dismissing by back or by tapping outside calls onCancel, the same as the cancel button.
    AlertDialog(onDismissRequest = onCancel, modifier = Modifier.pasteAttachments(enabled, onPaste = onPaste), confirmButton = {
        TextButton(
            onConfirm,
            enabled = enabled
        ) {
            // With a video the count is dropped from the label.
            Text(if (hasVideo) "Продолжить" else "Отправить (${files.size})")
        }
    }, dismissButton = { TextButton(onClick = onCancel) { Text("Отмена") } }, title = {
        Text("Вложения" + (recipient?.let { " · $it" } ?: ""))
    }, text = {
        Column(Modifier.widthIn(min = 280.dp, max = 560.dp)) {
            Text(if (hasVideo) "Проверьте файлы. Видео откроется в окне предпросмотра." else "Проверьте файлы перед отправкой.")
            Spacer(Modifier.height(12.dp))
            // Capped at 320 dp tall so a long list scrolls inside the dialog.
            LazyColumn(Modifier.heightIn(max = 320.dp)) {
                // Rows are keyed by absolute path, so the list must hold each path at most once,
                // because LazyColumn requires unique keys.
                items(
                    items = files,
                    key = { it.absolutePath }
                ) {
                    ClipboardAttachmentItem(
                        file = it,
                        onRemove = onRemove,
                        enabled = enabled
                    )
                }
            }
            // Reads the clipboard at click time. When clipboard returns null, onPaste is not
            // called.
            TextButton(
                onClick = {
                    DropAndPaste.clipboard()?.let(onPaste)
                },
                enabled = enabled
            ) { Text("Добавить из буфера") }
        }
    })
}

/** One pasted file waiting for confirmation: its name and size, and a button to drop it. */
@Composable
private fun ClipboardAttachmentItem(file: File, onRemove: (File) -> Unit, enabled: Boolean) {
    // The name column takes the remaining width, so the remove button stays at the end and long
    // names are ellipsized.
    androidx.compose.foundation.layout.Row(
        Modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
    ) {
        androidx.compose.foundation.layout.Column(Modifier.weight(1f)) {
            Text(file.name, maxLines = 1, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis)
            // The size is read from disk on each composition, and a file gone from disk shows as
            // zero bytes.
            Text(ru.garsario.garsario.core.util.RuFormats.fileSize(file.length()), style = MaterialTheme.typography.labelMedium)
        }
        // The content description includes the file name, so screen readers can tell the remove
        // buttons apart.
        ru.garsario.garsario.ui.motion.IconButton({ onRemove(file) }, enabled = enabled) {
            ru.garsario.garsario.ui.motion.Icon(XionIcons.close, "Убрать ${file.name}")
        }
    }
}
