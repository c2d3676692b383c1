package ru.garsario.garsario.feature.tree.formal.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import ru.garsario.garsario.core.util.Names
import ru.garsario.garsario.feature.tree.formal.data.TreePerson
import ru.garsario.garsario.ui.motion.Button
import ru.garsario.garsario.ui.motion.OutlinedTextField
import ru.garsario.garsario.ui.motion.TextButton

// Earliest selectable birth year and the fallback year when no birth date is set.
private const val FIRST_YEAR = 1850
private const val DEFAULT_YEAR = 1980

/**
 * The stored values are language-neutral keys, and the labels are Russian display text.
 */
private val GENDERS = listOf("male" to "Мужской", "female" to "Женский", "unspecified" to "Не указан")

/**
 * Add / edit a tree member: a [ModalBottomSheet] hosting [PersonFormContent], where the field
 * layout lives.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PersonSheet(
    person: TreePerson?,
    submitting: Boolean,
    error: String?,
    onSubmit: (kind: String, form: PersonForm) -> Unit,
    onDismiss: () -> Unit,
) {
    // Opens fully expanded, skipping the half-height state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        PersonFormContent(person, submitting, error, onSubmit)
    }
}

/** The form body. The [PersonForm] and field-error state are keyed by the person's id, so they
 * reset when a different person's form opens. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun PersonFormContent(
    person: TreePerson?,
    submitting: Boolean,
    error: String?,
    onSubmit: (kind: String, form: PersonForm) -> Unit,
) {
    val editing = person != null
    // The form lives in plain remember, keyed by id. It resets when another person opens, but
    // unlike the picker flags it does not survive recreation. While a new person is being added,
    // the key is null.
    var form by remember(person?.id) { mutableStateOf(PersonForm.from(person)) }
    // Field errors reset with the form. They fill only on submit, not while typing.
    var errors by remember(person?.id) { mutableStateOf<Map<PersonForm.Field, String>>(emptyMap()) }
    // The open-a-picker flags are saveable (not plain remember), so an open dialog survives
    // recreation.
    var datePicker by rememberSaveable { mutableStateOf(false) }
    // The picker flags are not keyed by person, so they stay as they were when the person changes.
    var yearPicker by rememberSaveable { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            // Clear the keyboard so the form lifts above it and every field stays reachable.
            .imePadding()
            // Scrollable so the whole form stays reachable when the sheet plus the keyboard
            // overflow the screen.
            .verticalScroll(rememberScrollState())
            .padding(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 24.dp),
    ) {
        Text(
            if (editing) "Изменить данные" else "Добавить в древо",
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(4.dp))
        Text(
            "Изменение попадёт к модератору фамилии",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(16.dp))

        // Typing here removes only this field's error. Other errors stay until the next submit
        // recomputes them.
        OutlinedTextField(
            value = form.lastName,
            onValueChange = { form = form.copy(lastName = it); errors = errors - PersonForm.Field.LastName },
            label = { Text("Фамилия") },
            isError = PersonForm.Field.LastName in errors,
            supportingText = errors[PersonForm.Field.LastName]?.let { { Text(it) } },
            singleLine = true,
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words),
            enabled = !submitting,
            modifier = Modifier.fillMaxWidth(),
        )
        // Maiden name only for women.
        if (form.isFemale) {
            Spacer(Modifier.height(12.dp))
            // Switching gender away from female only hides this field. form.maidenName keeps what
            // was typed.
            OutlinedTextField(
                value = form.maidenName,
                onValueChange = { form = form.copy(maidenName = it) },
                label = { Text("Девичья фамилия") },
                placeholder = { Text("Фамилия до замужества") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words),
                enabled = !submitting,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = form.firstName,
            onValueChange = { form = form.copy(firstName = it); errors = errors - PersonForm.Field.FirstName },
            label = { Text("Имя") },
            isError = PersonForm.Field.FirstName in errors,
            supportingText = errors[PersonForm.Field.FirstName]?.let { { Text(it) } },
            singleLine = true,
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words),
            enabled = !submitting,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = form.middleName,
            onValueChange = { form = form.copy(middleName = it) },
            label = { Text("Отчество") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words),
            enabled = !submitting,
            modifier = Modifier.fillMaxWidth(),
        )

        Spacer(Modifier.height(12.dp))
        Text("Пол", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        // FlowRow so the gender options can wrap instead of overflowing on narrow screens.
        FlowRow(Modifier.selectableGroup(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The first value of each pair is what is stored in form.gender, and the second is
            // only shown. A gender that matches none of the keys leaves every option unselected.
            GENDERS.forEach { (value, label) ->
                val selected = form.gender == value
                Row(
                    Modifier
                        .heightIn(min = 48.dp)
                        .selectable(selected = selected, onClick = { form = form.copy(gender = value) }, enabled = !submitting, role = Role.RadioButton)
                        .padding(end = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The row's `selectable` handles the click, so the RadioButton has no
                    // onClick of its own.
                    RadioButton(selected = selected, onClick = null, enabled = !submitting)
                    Spacer(Modifier.width(4.dp))
                    Text(label, style = MaterialTheme.typography.bodyLarge)
                }
            }
        }

        // Birth: a read-only field opening a date picker for the exact date, plus a button
        // opening a year picker for when only the year is known.
        Spacer(Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The field takes whatever width the year button leaves.
            Box(Modifier.weight(1f)) {
                // Read-only so the keyboard never opens; the transparent overlay makes the whole
                // field a tappable surface that opens the date picker.
                val birthLabel = Names.personSheetBirthLabel(form.birth, form.birthYearOnly)
                // onValueChange does nothing. The shown text always comes from form.birth and
                // birthYearOnly through Names.personSheetBirthLabel.
                OutlinedTextField(
                    value = birthLabel,
                    onValueChange = {},
                    label = { Text("Дата рождения") },
                    readOnly = true,
                    singleLine = true,
                    enabled = !submitting,
                    modifier = Modifier.fillMaxWidth(),
                )
                // The overlay is declared after the field so it is drawn on top and receives taps
                // before the read-only text field does. Moving it above the field would let the
                // field take the taps.
                Box(
                    Modifier
                        .matchParentSize()
                        .clickable(
                            enabled = !submitting,
                            role = Role.Button,
                            onClickLabel = "Выбрать дату рождения",
                            onClick = { datePicker = true },
                        ),
                )
            }
            Spacer(Modifier.width(8.dp))
            // This is the only way to set a year-only birth. The date picker always writes an
            // exact date.
            TextButton(onClick = { yearPicker = true }, enabled = !submitting, modifier = Modifier.heightIn(min = 48.dp)) {
                Icon(
                    Icons.Filled.DateRange,
                    contentDescription = "Только год рождения",
                )
            }
        }

        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = form.bio,
            onValueChange = { form = form.copy(bio = it) },
            label = { Text("Биография") },
            minLines = 3,
            maxLines = 3,
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
            enabled = !submitting,
            modifier = Modifier.fillMaxWidth(),
        )

        // This is the caller's submission error. It is separate from the per-field errors and
        // stays until the caller clears it.
        if (error != null) {
            Spacer(Modifier.height(12.dp))
            Text(error, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.error)
        }

        // Submit re-runs validation on every tap and replaces all field errors. onSubmit runs only
        // when no field fails, with kind taken from PersonForm.kindFor(person).
        Spacer(Modifier.height(20.dp))
        // 56dp min height, above the 48dp tap target.
        Button(
            onClick = {
                errors = form.errors()
                if (errors.isEmpty()) onSubmit(PersonForm.kindFor(person), form)
            },
            enabled = !submitting,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp),
            contentPadding = PaddingValues(horizontal = 24.dp, vertical = 14.dp),
        ) {
            // While submitting, the spinner replaces the label and the button keeps its 56dp
            // minimum height.
            if (submitting) {
                // Decorative spinner — the busy state is conveyed by the disabled button.
                CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.dp, color = LocalContentColor.current)
            } else {
                Text(if (editing) "Отправить изменение" else "Отправить заявку")
            }
        }
    }

    // Pickers open over the form and write back into it. "Today" is remembered once and used as
    // the upper bound of both pickers.
    val today = remember { LocalDate.now() }
    // With no birth set, the date picker opens on 1 January of DEFAULT_YEAR. An existing birth,
    // even one stored as year-only, opens on its own date.
    if (datePicker) {
        BirthDatePicker(
            initial = form.birth ?: LocalDate.of(DEFAULT_YEAR, 1, 1),
            today = today,
            onPicked = { form = form.withExactBirth(it); datePicker = false },
            onDismiss = { datePicker = false },
        )
    }
    // A set birth opens the grid on its year, whether it was stored as an exact date or as a year
    // only.
    if (yearPicker) {
        BirthYearPicker(
            selectedYear = form.birth?.year ?: DEFAULT_YEAR,
            lastYear = today.year,
            onPicked = { form = form.withBirthYear(it); yearPicker = false },
            onDismiss = { yearPicker = false },
        )
    }
}

/** The exact birth date, chosen on a Material3 [DatePicker] limited to [FIRST_YEAR]…today. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun BirthDatePicker(
    initial: LocalDate,
    today: LocalDate,
    onPicked: (LocalDate) -> Unit,
    onDismiss: () -> Unit,
) {
    // The picker works in UTC-day millis; round-trip the chosen date through UTC so the date the
    // user sees in the calendar is the date stored (no off-by-one by timezone).
    val initialMillis = initial.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
    // Lower bound = FIRST_YEAR rather than the Material default range start.
    val years = FIRST_YEAR..today.year
    // Selectable days are bounded by today.
    val selectable = remember(today) { PastDates(today) }
    // Each initial value is used only when the state is first created. The dialog leaves
    // composition when it closes, so every opening starts again from the current form.birth.
    val state = rememberDatePickerState(
        initialSelectedDateMillis = initialMillis,
        yearRange = years,
        selectableDates = selectable,
    )
    // Pressing Готово with no day selected closes the dialog and leaves the form unchanged.
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                state.selectedDateMillis?.let { millis ->
                    onPicked(Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate())
                } ?: onDismiss()
            }) { Text("Готово") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
    ) {
        DatePicker(state = state, title = { Text("Дата рождения") })
    }
}

/** A bare birth year, picked from a 3-column grid in a dialog. */
@Composable
private fun BirthYearPicker(selectedYear: Int, lastYear: Int, onPicked: (Int) -> Unit, onDismiss: () -> Unit) {
    // The year list only changes with lastYear.
    val years = remember(lastYear) { (FIRST_YEAR..lastYear).toList() }
    // Open scrolled so the selected year sits a couple of rows below the top rather than pinned
    // to it.
    val gridState = rememberLazyGridState(initialFirstVisibleItemIndex = (years.indexOf(selectedYear) - 6).coerceAtLeast(0))
    // There is no confirm action. Tapping a cell commits the year through onPicked, and the
    // confirm slot only holds Отмена, which dismisses.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
        title = { Text("Год рождения") },
        text = {
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                modifier = Modifier.heightIn(max = 300.dp).selectableGroup(),
                state = gridState,
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Years are distinct, so each one is a stable key.
                items(years.size, key = { years[it] }) { index ->
                    val year = years[index]
                    // If selectedYear is not in the list (for example, a stored birth year before
                    // FIRST_YEAR), no cell is marked.
                    val selected = year == selectedYear
                    // The whole cell is the tap target; the `selectable` carries the label and
                    // the mark is decorative.
                    Row(
                        Modifier
                            .heightIn(min = 48.dp)
                            .selectable(
                                selected = selected,
                                onClick = { onPicked(year) },
                                role = Role.RadioButton,
                            ),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The mark is hidden with alpha instead of being left out. It keeps its
                        // width, so the year labels line up in every cell.
                        Icon(
                            Icons.Filled.CheckCircle,
                            contentDescription = null,
                            modifier = Modifier.alpha(if (selected) 1f else 0f),
                            tint = MaterialTheme.colorScheme.primary,
                        )
                        Spacer(Modifier.width(6.dp))
                        Text(year.toString(), style = MaterialTheme.typography.bodyLarge)
                    }
                }
            }
        },
    )
}
