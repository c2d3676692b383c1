/*
 * Two Compose dialogs let the user pick either a full birth date or only a birth year, both
 * limited to FIRST_YEAR through the caller's today, inclusive. The date dialog wraps a Material3
 * DatePicker, whose state holds UTC milliseconds, so dates go in through toPickerMillis and come
 * back through pickerMillisToDate. The year dialog shows a three-column scrolling grid and passes
 * the tapped year straight to onPicked. Neither dialog closes itself on a pick; the caller owns
 * visibility through onPicked and onDismiss.
 */
package ru.garsario.garsario.feature.tree.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import ru.garsario.garsario.ui.motion.TextButton

@Composable
fun KinBirthDateDialog(
    initial: LocalDate,
    today: LocalDate,
    onPicked: (LocalDate) -> Unit,
    onDismiss: () -> Unit,
) {
    // Encoding the date as its UTC midnight makes pickerMillisToDate return the same date,
    // whatever the device zone.
    val initialMillis = initial.toPickerMillis()
    val years = FIRST_YEAR..today.year
    // Keyed on today, so the bounds are rebuilt when the date rolls over; without the key the
    // remembered object would keep the old upper limit.
    val selectableDates = remember(today) {
        object : SelectableDates {
            override fun isSelectableDate(utcTimeMillis: Long): Boolean {
                val d = pickerMillisToDate(utcTimeMillis)
                // Both ends are inclusive: with today 2024-05-10, 1900-01-01 and 2024-05-10 pass,
                // while 1899-12-31 and 2024-05-11 are rejected, because isAfter is strict.
                return d.year >= FIRST_YEAR && !d.isAfter(today)
            }

            override fun isSelectableYear(year: Int): Boolean =
                year in FIRST_YEAR..today.year
        }
    }
    val state = rememberDatePickerState(
        initialSelectedDateMillis = initialMillis,
        yearRange = years,
        selectableDates = selectableDates,
    )
    // Confirming with no selected day calls onDismiss instead of onPicked, so onPicked never
    // receives a null date.
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                val millis = state.selectedDateMillis
                if (millis != null) onPicked(pickerMillisToDate(millis)) else onDismiss()
            }) { Text("Ок") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Отмена") }
        },
    ) {
        DatePicker(
            state = state,
            title = { Text("Дата рождения") },
        )
    }
}

@Composable
fun KinBirthYearDialog(
    initialYear: Int,
    today: LocalDate,
    onPicked: (Int) -> Unit,
    onDismiss: () -> Unit,
) {
    // Rebuilt only when the year changes. With today in 2024 the list holds 125 years, and 1950
    // sits at index 50, so the grid opens at index 44 (1944). A year outside the list gives
    // indexOf -1, which is coerced to 0, the top.
    val years = remember(today.year) { (FIRST_YEAR..today.year).toList() }

    // Start scrolled so the initial year sits two rows below the top of the grid.
    val gridState = rememberLazyGridState(
        initialFirstVisibleItemIndex = (years.indexOf(initialYear) - 6).coerceAtLeast(0),
    )

    // The only button closes the dialog. Choosing happens by tapping a cell, which calls onPicked
    // but not onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Закрыть") }
        },
        title = { Text("Год рождения") },
        text = {
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                // Cap the grid height so the year list scrolls inside the dialog.
                modifier = Modifier
                    .heightIn(max = 300.dp)
                    .selectableGroup(),
                state = gridState,
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keyed by the year itself.
                items(years, key = { it }) { year ->
                    Surface(
                        shape = RoundedCornerShape(12.dp),
                        tonalElevation = if (year == initialYear) 3.dp else 0.dp,
                        color = if (year == initialYear) {
                            // The highlight follows initialYear, not local state, so a tap does
                            // not move it; it only reports the year.
                            MaterialTheme.colorScheme.secondaryContainer
                        } else {
                            // Unhighlighted cells let the dialog surface show through.
                            Color.Transparent
                        },
                        modifier = Modifier
                            .height(52.dp)
                            .fillMaxWidth()
                            .semantics { selected = year == initialYear }
                            .selectable(
                                selected = year == initialYear,
                            ) { onPicked(year) },
                    ) {
                        // The Row fills the 52dp cell and centres the text vertically, while the
                        // full-width Text centres it horizontally.
                        Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                text = year.toString(),
                                style = MaterialTheme.typography.titleMedium,
                                textAlign = TextAlign.Center,
                                modifier = Modifier.fillMaxWidth(),
                            )
                        }
                    }
                }
            }
        },
    )
}

/**
 * Shared lower bound for the date picker's days and years and for the year grid's first entry.
 */
private const val FIRST_YEAR = 1900

/** DatePickerState works in UTC milliseconds; the date maps to its UTC start of day. */
private fun LocalDate.toPickerMillis(): Long =
    atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()

/** Inverse of [toPickerMillis]: reads picker milliseconds as a UTC date. */
private fun pickerMillisToDate(millis: Long): LocalDate =
    Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate()
