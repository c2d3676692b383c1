/*
 * Renders the reporting flow for a ReportViewModel. The host watches the view model's step and
 * shows nothing, a bottom sheet for choosing a reason and an optional comment, or a thanks dialog
 * that can offer to block the author. The sheet and the dialog only call back into the view model
 * through submit, block and dismiss, and what appears next depends on the step the view model then
 * emits. The chosen reason and the comment live inside the sheet, keyed by the target. A separate
 * placeholder draws a note in place of a message the user has reported.
 */
package ru.garsario.garsario.feature.safety.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.garsario.garsario.feature.safety.data.ReportReason
import ru.garsario.garsario.feature.safety.data.ReportTarget
import ru.garsario.garsario.feature.safety.data.ReportTargetType
import ru.garsario.garsario.ui.motion.Button
import ru.garsario.garsario.ui.motion.OutlinedTextField
import ru.garsario.garsario.ui.motion.TextButton

@Composable
fun ReportFlowHost(
    vm: ReportViewModel,
    onMessage: (String) -> Unit,
) {
    // Keyed on vm, so the collection restarts only when a different view model instance is passed
    // in. It forwards each one-off message to onMessage for as long as the host stays in
    // composition.
    LaunchedEffect(vm) { vm.messages.collect(onMessage) }
    // The step is collected only while the lifecycle is at least STARTED. Idle draws nothing.
    // Closing the sheet or the dialog goes to the same vm.dismiss.
    when (val s = vm.step.collectAsStateWithLifecycle().value) {
        is ReportStep.Idle -> Unit
        is ReportStep.Choosing -> ReportSheet(
            target = s.target,
            sending = s.sending,
            error = s.error,
            onDismiss = vm::dismiss,
            onSubmit = vm::submit,
        )
        is ReportStep.Done -> ReportThanksDialog(
            name = s.target.authorName,
            offerBlock = s.offerBlock,
            blocking = s.blocking,
            onBlock = vm::block,
            onClose = vm::dismiss,
        )
    }
}

/**
 * Only the User case reads the author name. A null or blank name falls back to the generic user
 * title, so an authorName of "  " gives "Пожаловаться на пользователя" rather than a title ending
 * in spaces.
 */
fun reportTitle(target: ReportTarget): String = when (target.type) {
    ReportTargetType.Message -> "Пожаловаться на сообщение"
    ReportTargetType.Status -> "Пожаловаться на статус"
    ReportTargetType.Post -> "Пожаловаться на запись"
    ReportTargetType.Comment -> "Пожаловаться на комментарий"
    ReportTargetType.User -> {
        val name = target.authorName?.takeIf { it.isNotBlank() }
        if (name != null) "Пожаловаться на $name" else "Пожаловаться на пользователя"
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ReportSheet(
    target: ReportTarget,
    sending: Boolean,
    error: String?,
    onDismiss: () -> Unit,
    onSubmit: (ReportReason, String) -> Unit,
) {
    // Both values are keyed on target.key, so opening the sheet for another target starts again
    // with no reason and an empty comment. They also survive configuration changes through
    // rememberSaveable. With no reason chosen, the submit button stays disabled.
    var reason by rememberSaveable(target.key) { mutableStateOf<ReportReason?>(null) }
    var comment by rememberSaveable(target.key) { mutableStateOf("") }
    // onDismissRequest is wired straight to onDismiss with no check on sending. The sheet state
    // skips the half-expanded stop, so the sheet opens fully.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        // imePadding keeps the content above the on-screen keyboard. verticalScroll lets the
        // reasons and the field scroll once the keyboard leaves less room.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(start = 20.dp, end = 20.dp, bottom = 24.dp),
        ) {
            Text(
                text = reportTitle(target),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text = "Что не так? Жалобу увидит только администратор.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(8.dp))
            // selectableGroup, together with each row's selectable using Role.RadioButton, makes
            // every row a single radio item for accessibility. Rows stop reacting to clicks while
            // sending is true.
            Column(Modifier.selectableGroup()) {
                // Builds one row per ReportReason entry, in the enum's declaration order.
                ReportReason.entries.forEach { option ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 52.dp)
                            .selectable(
                                selected = reason == option,
                                onClick = { reason = option },
                                enabled = !sending,
                                role = Role.RadioButton,
                            ),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // onClick is null so the whole row takes the click and the radio button
                        // does not act as a second, separate target.
                        RadioButton(selected = reason == option, onClick = null)
                        Spacer(Modifier.width(12.dp))
                        Text(
                            text = option.label,
                            style = MaterialTheme.typography.bodyLarge,
                        )
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                value = comment,
                // The comment is capped at 500 characters.
                onValueChange = { comment = it.take(500) },
                enabled = !sending,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Комментарий (необязательно)") },
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                maxLines = 5,
                minLines = 2,
            )
            // The error text comes from the Choosing step and is drawn under the comment field. It
            // disappears only when the view model emits a step without one.
            if (error != null) {
                Spacer(Modifier.height(8.dp))
                Text(
                    text = error,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.error,
                )
            }
            Spacer(Modifier.height(16.dp))
            // The button is enabled only when a reason is chosen and nothing is being sent. For
            // example, with no reason it is disabled; with a reason and sending true it is
            // disabled and shows a spinner. The let in onClick also skips the call if reason is
            // null.
            Button(
                onClick = { reason?.let { onSubmit(it, comment) } },
                enabled = reason != null && !sending,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 52.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.error,
                    contentColor = MaterialTheme.colorScheme.onError,
                ),
            ) {
                if (sending) {
                    // Using LocalContentColor makes the spinner take the button's onError content
                    // color instead of the default indicator color.
                    CircularProgressIndicator(
                        modifier = Modifier.size(22.dp),
                        strokeWidth = 2.dp,
                        color = LocalContentColor.current,
                    )
                } else {
                    Text(
                        text = "Отправить жалобу",
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
            }
        }
    }
}

@Composable
private fun ReportThanksDialog(
    name: String?,
    offerBlock: Boolean,
    blocking: Boolean,
    onBlock: () -> Unit,
    onClose: () -> Unit,
) {
    // When the name is null or blank, this falls back to "автора", which only the blocking prompt
    // uses.
    val who = name?.takeIf { it.isNotBlank() } ?: "автора"
    // When offerBlock is true, the confirm slot holds Block and the dismiss slot holds Done, and
    // both are disabled while blocking. Otherwise Done sits in the confirm slot and the dismiss
    // slot is null. onDismissRequest closes the dialog whatever the blocking state.
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            if (offerBlock) {
                TextButton(
                    onClick = onBlock,
                    enabled = !blocking,
                    colors = ButtonDefaults.textButtonColors(
                        contentColor = MaterialTheme.colorScheme.error,
                    ),
                ) {
                    if (blocking) {
                        // While blocking, a small spinner in the default indicator color replaces
                        // the Block label.
                        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                    } else Text("Заблокировать")
                }
            } else {
                TextButton(onClick = onClose) { Text("Готово") }
            }
        },
        dismissButton = if (offerBlock) {
            {
                TextButton(onClick = onClose, enabled = !blocking) { Text("Готово") }
            }
        } else null,
        icon = { Icon(Icons.Outlined.CheckCircle, contentDescription = null) },
        title = { Text("Жалоба отправлена") },
        text = {
            Column {
                Text("Спасибо. Жалобу рассмотрит администратор в течение суток.")
                // The blocking prompt appears only when blocking is offered, which matches the
                // buttons above.
                if (offerBlock) {
                    Spacer(Modifier.height(12.dp))
                    Text(
                        text = "Заблокировать $who? Сообщения и звонки от него(неё) перестанут приходить.",
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        },
    )
}

@Composable
fun ReportedMessagePlaceholder(modifier: Modifier = Modifier) {
    // Draws a rounded surfaceVariant bubble aligned to the top start of a full-width row, padded
    // 12dp horizontally and 3dp vertically, and holds a note that the user reported this message.
    Box(modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 3.dp), contentAlignment = Alignment.TopStart) {
        Surface(shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.surfaceVariant, contentColor = MaterialTheme.colorScheme.onSurfaceVariant) {
            Text(
                text = "Вы пожаловались на это сообщение",
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
