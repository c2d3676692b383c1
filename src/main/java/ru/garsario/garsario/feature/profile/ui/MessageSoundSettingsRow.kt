/*
 * Shows a settings row with the saved message tone and opens a dialog for picking a new one.
 * MessageSoundSettingsRow connects the picker to MessageSounds: the selection flow supplies the
 * saved tone, select stores it and play previews it. Inside the picker, taps change only a local
 * draft, and the confirm button alone passes that draft to save.
 */
package ru.garsario.garsario.feature.profile.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.core.sound.MessageSounds
import ru.garsario.garsario.core.sound.MessageTone
import ru.garsario.garsario.ui.motion.ListItem
import ru.garsario.garsario.ui.motion.TextButton

@Composable
fun MessageSoundSettingsRow() {
    // collectAsState recomposes this row whenever the selection flow emits, so the subtitle and
    // the draft reset below always use the stored tone.
    val tone by MessageSounds.selection.collectAsState()
    MessageSoundPicker(
        saved = tone,
        save = MessageSounds::select,
        preview = MessageSounds::play,
    )
}

@Composable
fun MessageSoundPicker(
    saved: MessageTone,
    save: (MessageTone) -> Unit,
    preview: (MessageTone) -> Unit,
) {
    // Kept across recompositions; the dialog is shown only while this is true.
    var open by remember { mutableStateOf(false) }
    // Keyed on saved, so when the stored tone changes the draft is created again from the new
    // value instead of keeping an old pick.
    var choice by remember(saved) { mutableStateOf(saved) }

    ListItem(
        headlineContent = { Text("Звук сообщений") },
        supportingContent = { Text(saved.title) },
        modifier = Modifier.clickable {
            // Resets the draft on every open, so a pick from a cancelled dialog is not shown. For
            // example, with A saved, picking B and cancelling makes the next open show A again.
            choice = saved
            open = true
        },
    )

    if (open) {
        // Outside taps and the cancel button only close the dialog. Only the confirm button calls
        // save(choice) and then closes.
        AlertDialog(
            onDismissRequest = { open = false },
            title = {},
            text = {
                Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                    Text("Звуки Windows. Входящие сообщения учитывают режим «Не беспокоить» и запрет уведомлений.")
                    // One row per MessageTone entry, in declaration order.
                    MessageTone.entries.forEach { tone ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 4.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.Top,
                        ) {
                            // weight(1f) gives the radio and label the leftover width, which keeps
                            // the preview button at the end of the row. Tapping either the label
                            // area or the radio sets the draft.
                            Row(
                                modifier = Modifier
                                    .weight(1f)
                                    .clickable { choice = tone },
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.Top,
                            ) {
                                RadioButton(
                                    selected = choice == tone,
                                    onClick = { choice = tone },
                                )
                                // The row aligns its children to the top, so the top padding moves
                                // the label down beside the radio button.
                                Text(
                                    tone.title,
                                    modifier = Modifier.padding(top = 12.dp),
                                )
                            }
                            if (tone != MessageTone.Silent) {
                                // Preview only plays the tone and changes neither the draft nor
                                // the saved value. Silent gets no preview button.
                                TextButton(onClick = { preview(tone) }) { Text("Прослушать") }
                            }
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    save(choice)
                    open = false
                }) { Text("Готово") }
            },
            dismissButton = {
                TextButton(onClick = { open = false }) { Text("Отмена") }
            },
        )
    }
}
