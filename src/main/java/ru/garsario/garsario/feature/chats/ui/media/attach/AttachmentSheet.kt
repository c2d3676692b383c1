/*
 * Holds the attachment sheet's immutable state and renders it as a bottom sheet. Every change goes
 * through state methods that return a copy: picked adds files and ticks them, toggle flips one
 * tick, and takeSelection removes the ticked choices for sending. The composable only reads the
 * state and forwards clicks to callbacks, so the caller keeps the state and passes each new copy
 * back in. Choices are matched by key everywhere.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.io.File
import ru.garsario.garsario.core.util.RuFormats
import ru.garsario.garsario.ui.motion.Button
import ru.garsario.garsario.ui.motion.TextButton

/**
 * The attachment sheet's choices: files picked per category, which of them are ticked, the shown
 * category and the HD choice for photos.
 */
data class AttachmentSheetState(
    val category: AttachmentCategory = AttachmentCategory.Media,
    val choices: List<AttachmentChoice> = emptyList(),
    val selected: Set<String> = emptySet(),
    val quality: Boolean = false,
) {
    /** The choices of the shown category. */
    val shown: List<AttachmentChoice> get() = choices.filter { it.category == category }

    /** Adds [files] under [category] (once each) and ticks exactly them. */
    fun picked(files: List<File>, category: AttachmentCategory): AttachmentSheetState {
        // A file that is already listed keeps its existing entry, because distinctBy keeps the
        // first occurrence, but its key is still ticked. Earlier ticks are dropped, so only this
        // pick ends up selected. The same file given twice in one pick collapses to one key.
        val fresh = files.map { AttachmentChoice(it, category) }
        return copy(
            category = category,
            choices = (choices + fresh).distinctBy { it.key },
            selected = fresh.mapTo(LinkedHashSet()) { it.key },
        )
    }

    /**
     * Flips one key. selected spans both categories, so a tick on the hidden tab stays set.
     */
    fun toggle(choice: AttachmentChoice): AttachmentSheetState =
        copy(selected = if (choice.key in selected) selected - choice.key else selected + choice.key)

    /**
     * The ticked choices, in the order they were picked, and the state without them. Nothing is
     * taken while the button is disabled or busy.
     */
    fun takeSelection(enabled: Boolean, busy: Int): Pair<AttachmentSheetState, List<AttachmentChoice>> {
        // busy counts work in progress, and any positive value blocks taking.
        if (!enabled || busy > 0) return this to emptyList()
        // Filtering choices rather than selected keeps the order in which the choices were added.
        val taken = choices.filter { it.key in selected }
        // Removing by value drops exactly the taken choices. Unticked choices stay listed for a
        // later send.
        return copy(choices = choices - taken.toSet(), selected = emptySet()) to taken
    }
}

/** The attachment sheet: what to attach, the picked files to tick, and the send button. */
@Composable
fun AttachmentSheet(
    state: AttachmentSheetState,
    enabledPick: Boolean,
    enabledInput: Boolean,
    onDismiss: () -> Unit,
    onCategory: (AttachmentCategory) -> Unit,
    onChoice: (AttachmentChoice) -> Unit,
    onMedia: () -> Unit,
    onCamera: () -> Unit,
    onContact: () -> Unit,
    onConfirm: () -> Unit,
    onQuality: (Boolean) -> Unit,
    onGif: () -> Unit,
    onSticker: () -> Unit,
) {
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The tab index is the category ordinal, so Media must stay first and Document second.
            TabRow(selectedTabIndex = state.category.ordinal) {
                Tab(state.category == AttachmentCategory.Media, { onCategory(AttachmentCategory.Media) }, text = { Text("Фото и видео") })
                Tab(state.category == AttachmentCategory.Document, { onCategory(AttachmentCategory.Document) }, text = { Text("Файлы") })
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The button label follows the shown tab, while onMedia is the same callback for
                // both tabs.
                TextButton(onMedia, enabled = enabledPick) {
                    Text(if (state.category == AttachmentCategory.Media) "Выбрать фото или видео" else "Выбрать файл")
                }
                // The camera button is gated by enabledInput, and the other buttons by
                // enabledPick.
                TextButton(onCamera, enabled = enabledInput) { Text("Камера") }
                TextButton(onContact, enabled = enabledPick) { Text("Контакт") }
                TextButton(onGif, enabled = enabledPick) { Text("GIF") }
                TextButton(onSticker, enabled = enabledPick) { Text("Стикер") }
            }
            // The HD switch appears only on the Media tab, but quality keeps its value when the
            // tab changes.
            if (state.category == AttachmentCategory.Media) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Фото в высоком качестве", Modifier.weight(1f))
                    Switch(state.quality, onCheckedChange = onQuality, enabled = enabledPick)
                }
            }
            LazyColumn(Modifier.fillMaxWidth().heightIn(max = 320.dp)) {
                val shown = state.shown
                // Rows are keyed by choice key, so they keep their identity when the list changes.
                items(shown.size, key = { shown[it].key }) { i ->
                    val choice = shown[i]
                    // Remembered per onChoice and choice, so a row keeps the same callback object
                    // until either of them changes.
                    val toggle = remember(onChoice, choice) { ChoiceToggleCallback(onChoice, choice) }
                    ListItem(
                        headlineContent = { Text(choice.file.name, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                        supportingContent = { Text(RuFormats.fileSize(choice.file.length()), color = MaterialTheme.colorScheme.onSurfaceVariant) },
                        leadingContent = { Checkbox(choice.key in state.selected, onCheckedChange = toggle, enabled = enabledPick) },
                    )
                }
            }
            // The count covers all choices, so files ticked on the hidden tab are counted here and
            // also taken by takeSelection.
            val count = state.choices.count { it.key in state.selected }
            // Send stays disabled until at least one choice is ticked.
            Button(onConfirm, Modifier.fillMaxWidth().padding(bottom = 16.dp), enabled = enabledPick && count > 0) {
                Text(if (count > 0) "Отправить ($count)" else "Отправить")
            }
        }
    }
}
