/*
 * Renders the poll creation form from CreatePollViewModel's form state and sends every edit
 * straight back to the view model. Each text field, option row, switch and the deadline row calls
 * a view model setter, and the form flow is the single source of what is shown. The screen leaves
 * through onBack when the form reports done. A moderation notice and a date-then-time picker are
 * drawn as overlays outside the Scaffold.
 */
package ru.garsario.garsario.feature.voting.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.time.LocalDate
import ru.garsario.garsario.app.di.xionViewModel
import ru.garsario.garsario.core.util.RuFormats
import ru.garsario.garsario.feature.events.common.DateThenTimePicker
import ru.garsario.garsario.feature.events.common.ModerationNotice
import ru.garsario.garsario.feature.events.common.SectionIconButton
import ru.garsario.garsario.feature.events.common.SectionMessages
import ru.garsario.garsario.feature.events.common.SectionTopBar
import ru.garsario.garsario.feature.events.common.mainButton
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Button
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.OutlinedTextField
import ru.garsario.garsario.ui.motion.Scaffold
import ru.garsario.garsario.ui.motion.Switch
import ru.garsario.garsario.ui.motion.TextButton

/**
 * Новое голосование: вопрос, варианты (не меньше двух), прозрачность голосов, свой ответ и
 * необязательный срок. Если голосование ушло на модерацию — сообщение, затем экран закрывается.
 */
@Composable
fun CreatePollScreen(initialQuestion: String?, onBack: () -> Unit, vm: CreatePollViewModel = xionViewModel()) {
    // Keyed on vm, so start runs when the screen enters composition and not on each recomposition.
    LaunchedEffect(vm) { vm.start(initialQuestion) }
    val f by vm.form.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    // Messages from the view model are shown through the snackbar host below.
    SectionMessages(vm.messages, snackbar)
    // Keyed on done, so onBack fires once when done turns true and not again while it stays true.
    LaunchedEffect(f.done) { if (f.done) onBack() }
    // rememberSaveable keeps the picker open across configuration changes such as rotation.
    var picking by rememberSaveable { mutableStateOf(false) }
    val type = MaterialTheme.typography

    // In the content column, the scaffold padding and keyboard padding come before verticalScroll.
    // The 16.dp padding comes after it, so it scrolls together with the fields.
    Scaffold(
        topBar = { SectionTopBar("Новое голосование", onBack) },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
        ) {
            OutlinedTextField(
                value = f.question,
                onValueChange = vm::setQuestion,
                label = { Text("Вопрос") },
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(12.dp))
            // Edits and removal pass the option's key rather than its index. The label number is
            // only the position plus one, so labels renumber after a removal.
            f.options.forEachIndexed { i, option ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = option.text,
                        onValueChange = { vm.setOption(option.key, it) },
                        label = { Text("Вариант ${i + 1}") },
                        singleLine = true,
                        modifier = Modifier.weight(1f),
                    )
                    // The remove button is shown only when the form allows it, which is how the
                    // two-option minimum is kept on screen.
                    if (f.canRemoveOption) {
                        SectionIconButton(XionIcons.close, "Убрать вариант", { vm.removeOption(option.key) })
                    }
                }
                Spacer(Modifier.height(8.dp))
            }
            TextButton(onClick = vm::addOption) {
                Icon(XionIcons.add, null, Modifier.size(18.dp))
                Spacer(Modifier.width(6.dp))
                Text("Добавить вариант")
            }
            Spacer(Modifier.height(8.dp))
            SwitchRow("Голоса видны всем", f.votesPublic, vm::setVotesPublic)
            SwitchRow("Можно предложить свой ответ", f.allowCustom, vm::setAllowCustom)

            // The whole row opens the picker, with a click label and a button role for
            // accessibility services.
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 64.dp)
                    .clickable(onClickLabel = "Выбрать срок", role = Role.Button) { picking = true },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(XionIcons.Schedule, null, tint = LocalContentColor.current)
                Spacer(Modifier.width(16.dp))
                Column(Modifier.weight(1f)) {
                    Text("Срок голосования", style = type.bodyLarge)
                    Text(
                        RuFormats.pollDeadlinePickerLabel(f.closesAt),
                        style = type.bodyLarge,
                        fontWeight = FontWeight.SemiBold,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // Clearing is offered only once a deadline is set. Without one, the label text
                // comes from pollDeadlinePickerLabel called with null.
                if (f.closesAt != null) {
                    SectionIconButton(XionIcons.close, "Убрать срок", vm::clearDeadline)
                }
            }
            Spacer(Modifier.height(20.dp))
            // While saving, the button is disabled and a spinner in the content colour takes the
            // label's place.
            Button(onClick = vm::submit, enabled = !f.saving, modifier = Modifier.mainButton()) {
                if (f.saving) {
                    CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp, color = LocalContentColor.current)
                } else {
                    Text("Создать голосование", style = type.titleMedium)
                }
            }
        }
    }

    // The picker opens at a date and time derived from the current deadline, and limits choices to
    // the range from today to lastPickDate. Confirming closes it and sets the deadline, while
    // dismissing only closes it.
    if (picking) {
        DateThenTimePicker(
            CreatePollViewModel.pickInitialDate(f.closesAt),
            LocalDate.now(),
            CreatePollViewModel.lastPickDate(),
            CreatePollViewModel.pickTime(f.closesAt),
            false,
            { dt -> picking = false; vm.setDeadline(dt) },
            { picking = false },
        )
    }

    // The notice stays on screen while sentForModeration is true, and acknowledging it is handed
    // to the view model.
    if (f.sentForModeration) {
        ModerationNotice(
            "Голосование появится в ленте, когда его одобрит модератор.",
            vm::acknowledgeModeration,
        )
    }
}

/**
 * Lays out a label and a Switch in one row, where tapping anywhere flips the value. The row passes
 * !checked, the switch passes its own new value, and both go to the same onChange.
 */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 56.dp).clickable(role = Role.Switch) { onChange(!checked) },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        Switch(checked = checked, onCheckedChange = onChange)
    }
}
