/*
 * Provides two birth-date dialogs: a full calendar picker that stops at today, and a picker that
 * chooses only the year from a grid. Each dialog takes a starting value and `today` as input. A
 * chosen value goes back through `onPicked`, and closing goes through `onDismiss`. Neither dialog
 * closes itself after a pick, so the caller decides whether to hide it.
 */
package ru.garsario.garsario.feature.auth.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import java.time.LocalDate

import ru.garsario.garsario.ui.motion.TextButton

/**
 * Диалог выбора даты рождения. Кнопка «ГОТОВО» передаёт выбранную дату,
 * а если дата не выбрана — закрывает диалог.
 */
@Composable
fun BirthDateDialog(
    initial: LocalDate,
    today: LocalDate,
    colors: AuthColors,
    onPicked: (LocalDate) -> Unit,
    onDismiss: () -> Unit,
) {
    // The state is built from `initial` and limited to years 1900 through `today.year`. The
    // `BirthSelectableDates` instance is rebuilt only when `today` changes, so recomposition does
    // not replace the filter.
    val state = rememberDatePickerState(
        initialSelectedDateMillis = initial.toPickerMillis(),
        yearRange = 1900..today.year,
        selectableDates = remember(today) { BirthSelectableDates(today) },
    )
    // When the confirm button is pressed with no date selected, the `?:` branch runs. Because of
    // that, «ГОТОВО» behaves exactly like «ОТМЕНА» until a date has been picked.
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    state.selectedDateMillis?.let { onPicked(pickerMillisToDate(it)) }
                        ?: onDismiss()
                },
                colors = authTextButtonColors(colors),
            ) { Text("ГОТОВО") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, colors = authTextButtonColors(colors)) {
                Text("ОТМЕНА")
            }
        },
    ) {
        // Passing an empty `title` lambda replaces the picker's default heading with nothing.
        DatePicker(
            state = state,
            title = {},
        )
    }
}

/**
 * Выбор года — [AlertDialog] с [LazyVerticalGrid]: годы 1900..сегодня
 * в сетке из 3 колонок, с прокруткой к выбранному году.
 */
@Composable
fun BirthYearDialog(
    initialYear: Int,
    today: LocalDate,
    colors: AuthColors,
    onPicked: (Int) -> Unit,
    onDismiss: () -> Unit,
) {
    // The year list is rebuilt only when the year of `today` changes, not on every recomposition.
    val years = remember(today.year) { (1900..today.year).toList() }
    // Подскролливаем так, чтобы текущий год был не у самого края, а с двумя
    // строками контекста над ним.
    val firstVisible = (years.indexOf(initialYear) - 6).coerceAtLeast(0)
    // Six items make up two rows of the three-column grid. For example, `initialYear` 1990 has
    // index 90, and 90 − 6 = 84 opens the grid at 1984, putting 1990 in the third row. A year
    // outside the list gives `indexOf` −1, which the floor turns into 0, so the grid opens at the
    // top. The initial index is read only when the state is first remembered.
    val gridState = rememberLazyGridState(initialFirstVisibleItemIndex = firstVisible)
    // The confirm button here only dismisses. Picking happens by tapping a cell.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = onDismiss,
                colors = authTextButtonColors(colors),
            ) { Text("ГОТОВО") }
        },
        title = {},
        text = {
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                state = gridState,
                modifier = Modifier
                    .heightIn(max = 300.dp)
                    .selectableGroup(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Years are unique, so they work as stable item keys. The highlight follows
                // `initialYear` and not the tapped cell, so it moves only after the caller passes
                // a new value.
                items(items = years, key = { it }) { year ->
                    YearCell(
                        year = year,
                        selected = year == initialYear,
                        onClick = { onPicked(year) },
                    )
                }
            }
        },
    )
}

/**
 * Ячейка года в сетке [BirthYearDialog]: pill ([CircleShape]) на всю ширину
 * колонки, при выборе — primary-фон и onPrimary-текст.
 */
@Composable
private fun YearCell(
    year: Int,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // The `selected` overload of `Surface` gives each cell selectable semantics, which the grid's
    // `selectableGroup` gathers into one group.
    Surface(
        selected = selected,
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp),
        shape = CircleShape,
        color = if (selected) MaterialTheme.colorScheme.primary else Color.Transparent,
        contentColor = if (selected) {
            MaterialTheme.colorScheme.onPrimary
        } else {
            MaterialTheme.colorScheme.onSurface
        },
    ) {
        // The `Box` centres the year label inside the 48 dp pill.
        Box(contentAlignment = Alignment.Center) {
            Text(
                text = year.toString(),
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }
}
