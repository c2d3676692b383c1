/*
 * Compose UI for starting a call with only some chat members. SelectableCallButton starts a call
 * on tap and opens the picker on long press. SelectedCallPicker asks the view model for a roster
 * and starts with all of its members selected. SelectedCallPickerItem rows let the user untick and
 * tick members. The roster, the video flag and the selected ids then go back to
 * vm.startSelectedCall. A failed load can be retried, which bumps an attempt counter that
 * relaunches the load effect.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import ru.garsario.garsario.feature.chats.data.ChatMember

/**
 * A 48dp circular target: a plain tap runs onCall and a long press runs onPick. combinedClickable
 * needs the experimental opt-in.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun SelectableCallButton(
    icon: ImageVector,
    label: String,
    onCall: () -> Unit,
    onPick: () -> Unit,
    tint: Color = LocalContentColor.current,
    iconModifier: Modifier = Modifier,
) {
    Box(
        modifier =
            Modifier
                .size(48.dp)
                .clip(CircleShape)
                .combinedClickable(
                    role = Role.Button,
                    onClick = onCall,
                    onLongClickLabel = "Выбрать участников",
                    onLongClick = onPick,
                ),
        contentAlignment = Alignment.Center,
    ) {
        // The label doubles as the icon's content description for accessibility.
        Icon(icon, label, iconModifier, tint = tint)
    }
}

@Composable
fun SelectedCallPicker(
    vm: ChatViewModel,
    video: Boolean,
    onClose: () -> Unit,
) {
    // All four states are remembered with vm and video as keys, so switching either one resets
    // roster, selection, error and retry count.
    var roster by remember(vm, video) { mutableStateOf<SelectedCallRoster?>(null) }
    var selected by remember(vm, video) { mutableStateOf(emptySet<String>()) }
    var error by remember(vm, video) { mutableStateOf<String?>(null) }
    var attempt by remember(vm, video) { mutableIntStateOf(0) }

    // Reruns on each attempt change. Clearing error first makes the text slot fall back to the
    // progress bar while the roster loads.
    LaunchedEffect(vm, video, attempt) {
        error = null
        try {
            val loaded = vm.selectedCallRoster()
            roster = loaded
            // Every roster member starts selected. LinkedHashSet keeps the roster's order.
            selected = loaded.members.mapTo(LinkedHashSet()) { it.id }
        } catch (ce: CancellationException) {
            throw ce
        } catch (_: Exception) {
            error = "Не удалось загрузить участников"
        }
    }

    val loaded = roster
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            if (loaded == null && error != null) {
                // Retry appears only when nothing has loaded and the load failed.
                TextButton(onClick = { attempt += 1 }) { Text("Повторить") }
            } else {
                // Enabled only with a loaded roster, at least one selected id and no error.
                // Unticking every member disables the call.
                Button(
                    onClick = {
                        val roster = loaded
                        if (roster == null || !vm.startSelectedCall(roster, video, selected)) {
                            // After this, error is non-null, so the call button stays disabled and
                            // Cancel is the only way out.
                            error = "Выбор устарел. Откройте список участников ещё раз"
                        } else {
                            onClose()
                        }
                    },
                    enabled = loaded != null && selected.isNotEmpty() && error == null,
                ) { Text("Позвонить") }
            }
        },
        dismissButton = {
            TextButton(onClick = onClose) { Text("Отмена") }
        },
        title = {
            Text(if (video) "Участники видеозвонка" else "Участники звонка")
        },
        text = {
            when {
                // An error outranks the list, so a rejected start hides the members even though
                // the roster is loaded.
                error != null -> Text(error.orEmpty())
                loaded == null -> LinearProgressIndicator(Modifier.fillMaxWidth())
                loaded.members.isEmpty() -> Text("Нет участников для приглашения")
                else ->
                    LazyColumn(Modifier.heightIn(max = 360.dp)) {
                        // Rows are keyed by member id, which LazyColumn requires to be unique.
                        // Toggling adds the id if absent and removes it if present.
                        items(loaded.members, key = { it.id }) { member ->
                            SelectedCallPickerItem(member, selected) { id ->
                                selected = if (id in selected) selected - id else selected + id
                            }
                        }
                    }
            }
        },
    )
}

/** One member of the call picker: a checkbox row that flips the member in the selection. */
@Composable
private fun SelectedCallPickerItem(member: ChatMember, selected: Set<String>, onToggle: (String) -> Unit) {
    val checked = member.id in selected
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .toggleable(value = checked, role = Role.Checkbox, onValueChange = { onToggle(member.id) }),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null onCheckedChange leaves clicks to the row's toggleable, so one tap anywhere on the
        // row flips the member once.
        Checkbox(checked = checked, onCheckedChange = null)
        Text(member.name, Modifier.padding(start = 8.dp))
    }
}
