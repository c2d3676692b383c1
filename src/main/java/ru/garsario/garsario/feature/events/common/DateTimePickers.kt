/*
 * Lets the user pick a date and then a time in two Material 3 dialogs shown one after the other,
 * and returns the result as a LocalDateTime through onPicked. DateThenTimePicker keeps the chosen
 * date in remembered state. While that date is null the date dialog is shown; once it is set, the
 * time dialog takes its place and joins its time to that date. Dates go to and from the picker as
 * UTC-midnight milliseconds through the two conversion functions at the end.
 */
package ru.garsario.garsario.feature.events.common

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import ru.garsario.garsario.ui.motion.TextButton

@Composable
fun DateThenTimePicker(
    initialDate: LocalDate,
    firstDate: LocalDate,
    lastDate: LocalDate,
    initialTime: LocalTime,
    timeRequired: Boolean,
    onPicked: (LocalDateTime) -> Unit,
    onDismiss: () -> Unit,
) {
    // A null value means the date step is still active. Assigning a date recomposes this function
    // into the time step, so both dialogs are never shown together.
    var pickedDate by remember { mutableStateOf<LocalDate?>(null) }
    val date = pickedDate
    if (date == null) {
        // The preselected day is clamped into the allowed range, so an initialDate after lastDate
        // opens on lastDate. coerceIn throws if firstDate is after lastDate.
        DateDialog(
            initial = initialDate.coerceIn(firstDate, lastDate),
            firstDate = firstDate,
            lastDate = lastDate,
            onPicked = { pickedDate = it },
            onDismiss = onDismiss,
        )
    } else {
        // Если время не обязательно, закрытие диалога подставляет initialTime.
        TimeDialog(
            initial = initialTime,
            onPicked = { onPicked(date.atTime(it)) },
            onDismiss = {
                if (timeRequired) onDismiss() else onPicked(date.atTime(initialTime))
            },
        )
    }
}

@Composable
private fun DateDialog(
    initial: LocalDate,
    firstDate: LocalDate,
    lastDate: LocalDate,
    onPicked: (LocalDate) -> Unit,
    onDismiss: () -> Unit,
) {
    val initialMillis = initial.toPickerMillis()
    // Keeps the year list from offering years outside the bounds.
    val yearRange = firstDate.year..lastDate.year
    // Keyed on the bounds, so the same object is reused across recompositions until a bound
    // changes.
    val selectable = remember(firstDate, lastDate) { RangeSelectableDates(firstDate, lastDate) }
    val state = rememberDatePickerState(
        initialSelectedDateMillis = initialMillis,
        yearRange = yearRange,
        selectableDates = selectable,
    )
    // Pressing confirm with no day selected falls back to onDismiss instead of calling onPicked.
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                state.selectedDateMillis?.let { onPicked(pickerMillisToLocalDate(it)) }
                    ?: onDismiss()
            }) { Text(Strings.common.ok) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(Strings.common.cancel) } },
    ) {
        DatePicker(state = state)
    }
}

@Composable
private fun TimeDialog(
    initial: LocalTime,
    onPicked: (LocalTime) -> Unit,
    onDismiss: () -> Unit,
) {
    // With is24Hour set, state.hour stays within 0..23, which is the range LocalTime.of accepts.
    val state = rememberTimePickerState(
        initialHour = initial.hour,
        initialMinute = initial.minute,
        is24Hour = true,
    )
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onPicked(LocalTime.of(state.hour, state.minute)) }) { Text(Strings.common.ok) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(Strings.common.cancel) } },
        title = { Text(Strings.events.pickTime) },
        text = { Box(Modifier.fillMaxWidth().padding(top = 8.dp), contentAlignment = Alignment.Center) { TimePicker(state = state) } },
    )
}

// --- Конверсии календарной даты <-> UTC-миллис для M3 DatePicker (UTC-эпоха) ---

private const val MILLIS_PER_DAY = 86_400_000L

/**
 * Epoch day times milliseconds per day gives UTC midnight. For example, 1970-01-02 is epoch day 1,
 * which becomes 86_400_000.
 */
fun LocalDate.toPickerMillis(): Long = toEpochDay() * MILLIS_PER_DAY

/**
 * floorDiv rounds toward negative infinity, so any millisecond within a UTC day, including days
 * before 1970, maps to that day. For example, -1 becomes day -1 (1969-12-31), where plain division
 * would give day 0.
 */
fun pickerMillisToLocalDate(utcMillis: Long): LocalDate =
    LocalDate.ofEpochDay(Math.floorDiv(utcMillis, MILLIS_PER_DAY))
