/*
 * Restricts a Material3 date picker to the inclusive range from first to last, checking single
 * days and whole years.
 */
package ru.garsario.garsario.feature.events.common

import androidx.compose.material3.SelectableDates
import java.time.LocalDate

/** Разрешает выбирать даты в закрытом интервале [first, last]. */
internal class RangeSelectableDates(
    private val first: LocalDate,
    private val last: LocalDate,
) : SelectableDates {

    override fun isSelectableDate(utcTimeMillis: Long): Boolean {
        val d = pickerMillisToLocalDate(utcTimeMillis)
        // Both ends count: a day equal to first or last passes.
        return !d.isBefore(first) && !d.isAfter(last)
    }

    /**
     * A year is offered if any part of it falls inside the range.
     */
    override fun isSelectableYear(year: Int): Boolean =
        year >= first.year && year <= last.year
}
