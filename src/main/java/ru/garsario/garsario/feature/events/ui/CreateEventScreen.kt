/*
 * Builds the screen for creating an event: a title, a place, a start date and time, an optional
 * owner family, a description and a submit button. It reads one state object from the view model,
 * which holds the form and the family list, and sends every edit back through the view model's
 * setters. The only state the screen keeps itself is whether the date-time picker is open. The
 * view model is started with the initial title. When the form reports done, the screen calls
 * onBack, and when the form reports it was sent for moderation, a notice stays up until it is
 * acknowledged. FamilyChoice and ChoiceChip draw the owner choice as wrapping chips, where null
 * means personal.
 */
package ru.garsario.garsario.feature.events.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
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
import androidx.compose.foundation.selection.selectableGroup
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
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.garsario.garsario.app.di.xionViewModel
import ru.garsario.garsario.core.util.RuFormats
import ru.garsario.garsario.feature.events.common.DateThenTimePicker
import ru.garsario.garsario.feature.events.common.ModerationNotice
import ru.garsario.garsario.feature.events.common.SectionMessages
import ru.garsario.garsario.feature.events.common.SectionTopBar
import ru.garsario.garsario.feature.events.common.mainButton
import ru.garsario.garsario.feature.families.data.Family
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Button
import ru.garsario.garsario.ui.motion.FilterChip
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.OutlinedTextField
import ru.garsario.garsario.ui.motion.Scaffold
import ru.garsario.garsario.ui.motion.TextButton

/**
 * Создание мероприятия. Назначение задаётся чипами: «Личное» или одна из семей.
 */
@Composable
fun CreateEventScreen(initialTitle: String?, onBack: () -> Unit, vm: CreateEventViewModel = xionViewModel()) {
    // Keyed on vm, this effect calls start once per view model instance rather than on every
    // recomposition. A later change to initialTitle does not reach the view model while vm stays
    // the same.
    LaunchedEffect(vm) { vm.start(initialTitle) }
    val state by vm.state.collectAsStateWithLifecycle()
    val s = state.form
    val snackbar = remember { SnackbarHostState() }
    // The same SnackbarHostState is handed to the Scaffold's SnackbarHost below, so messages from
    // the view model show up there.
    SectionMessages(vm.messages, snackbar)
    // The effect reruns whenever done changes, but it only navigates back when done is true. A
    // false value on the first composition therefore does nothing.
    LaunchedEffect(s.done) { if (s.done) onBack() }
    // rememberSaveable keeps an open picker open across configuration changes. Plain remember
    // would close it on rotation.
    var picking by rememberSaveable { mutableStateOf(false) }
    val type = MaterialTheme.typography

    // The Scaffold padding is applied before imePadding and verticalScroll, so the scrolling
    // column sits below the top bar and shrinks above the keyboard. The trailing 16 dp padding
    // comes after verticalScroll, so it lies inside the scrolled content and scrolls with it.
    Scaffold(
        topBar = { SectionTopBar("Новое мероприятие", onBack) },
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
            // isError and supportingText both come from titleError, so the red state and its
            // message appear and disappear together. A null error shows neither.
            OutlinedTextField(
                value = s.title,
                onValueChange = vm::setTitle,
                label = { Text("Название") },
                singleLine = true,
                isError = s.titleError != null,
                supportingText = s.titleError?.let { m -> { Text(m) } },
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Sentences,
                    imeAction = ImeAction.Next,
                ),
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = s.location,
                onValueChange = vm::setLocation,
                label = { Text("Место") },
                leadingIcon = { Icon(XionIcons.Place, null) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Sentences,
                    imeAction = ImeAction.Next,
                ),
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(12.dp))

            // Tapping anywhere on this row opens the picker, and so does the "Изменить" button
            // inside it. Both only set the local flag; the start value changes only when the
            // picker confirms.
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 64.dp)
                    .clickable(onClickLabel = "Выбрать дату и время", role = Role.Button) { picking = true },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(XionIcons.Schedule, null, tint = LocalContentColor.current)
                Spacer(Modifier.width(16.dp))
                Column(Modifier.weight(1f)) {
                    Text("Дата и время", style = type.bodyLarge)
                    Text(
                        RuFormats.eventCreateStart(s.start),
                        style = type.bodyLarge,
                        fontWeight = FontWeight.SemiBold,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                TextButton(onClick = { picking = true }) { Text("Изменить") }
            }
            Spacer(Modifier.height(8.dp))

            // Назначение: без семей выбора нет вовсе.
            if (state.families.isNotEmpty()) {
                // The chips only appear when the family list is not empty. Otherwise familyId is
                // not editable on this screen and keeps whatever value the form holds.
                FamilyChoice(state.families, s.familyId, vm::setFamily)
                Spacer(Modifier.height(12.dp))
            }

            OutlinedTextField(
                value = s.description,
                onValueChange = vm::setDescription,
                label = { Text("Описание") },
                minLines = 2,
                maxLines = 4,
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                modifier = Modifier.fillMaxWidth(),
            )

            Spacer(Modifier.height(20.dp))
            // The button is disabled while saving, which blocks repeat submits during a pending
            // save. In that state the label is swapped for a spinner in the current content color.
            Button(
                onClick = vm::submit,
                enabled = !s.saving,
                modifier = Modifier.mainButton(),
            ) {
                if (s.saving) {
                    CircularProgressIndicator(
                        Modifier.size(22.dp),
                        strokeWidth = 2.dp,
                        color = LocalContentColor.current,
                    )
                } else {
                    Text("Создать мероприятие", style = type.titleMedium)
                }
            }
        }
    }

    if (picking) {
        // The picker opens on the date of the current start, with bounds from firstPickDate and
        // lastPickDate and an initial time from pickTime. The confirm callback closes the picker
        // before passing the chosen value to setStart. Dismissing only closes the picker and
        // leaves start unchanged.
        DateThenTimePicker(
            s.start.toLocalDate(),
            CreateEventViewModel.firstPickDate(),
            CreateEventViewModel.lastPickDate(),
            CreateEventViewModel.pickTime(s.start),
            true,
            { dt -> picking = false; vm.setStart(dt) },
            { picking = false },
        )
    }

    // The notice stays on screen for as long as sentForModeration is true, and
    // acknowledgeModeration is its only callback.
    if (s.sentForModeration) {
        ModerationNotice(
            "Мероприятие появится в календаре фамилии, когда его одобрит модератор.",
            vm::acknowledgeModeration,
        )
    }
}

/**
 * Draws the personal chip first, then one chip per family in list order. Selection is decided by
 * comparing ids: a null selectedId marks the personal chip, and a family id marks the matching
 * family. If two families share an id, both show as selected. Tapping a chip reports null or that
 * family's id.
 */
@Composable
private fun FamilyChoice(families: List<Family>, selectedId: String?, onSelect: (String?) -> Unit) {
    // «Личное» + семьи — переносящимся рядом чипов.
    FlowRow(
        Modifier.selectableGroup(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        ChoiceChip("Личное", selectedId == null) { onSelect(null) }
        families.forEach { f -> ChoiceChip(f.name, selectedId == f.id) { onSelect(f.id) } }
    }
}

@Composable
private fun ChoiceChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // The check icon is present only while the chip is selected, so a chip widens when chosen. The
    // 40 dp minimum height keeps the chips an even height when they wrap onto new rows.
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(label, style = MaterialTheme.typography.bodyLarge) },
        modifier = Modifier.heightIn(min = 40.dp),
        leadingIcon = if (selected) {
            { Icon(XionIcons.Done, null, Modifier.size(18.dp)) }
        } else {
            null
        },
    )
}
