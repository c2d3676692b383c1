package ru.garsario.garsario.feature.tree.formal.ui

import androidx.compose.material3.SelectableDates
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

/**
 * Ограничение выбора даты рождения прошлым.
 *
 * Сегодняшняя дата разрешена (`!isAfter`), любая будущая — нет, как и даты раньше 1850 года.
 * Миллисекунды переводятся в дату в UTC, а не в системной зоне.
 */
internal class PastDates(private val today: LocalDate) : SelectableDates {
    override fun isSelectableDate(utcTimeMillis: Long): Boolean {
        // Converting in UTC rather than the system zone keeps the picker's day from shifting by
        // the device's offset.
        val d = Instant.ofEpochMilli(utcTimeMillis).atZone(ZoneOffset.UTC).toLocalDate()
        return d.year >= 1850 && !d.isAfter(today)
    }

    /**
     * Year list matches the date rule: 1850 through the current year inclusive.
     */
    override fun isSelectableYear(year: Int): Boolean = year in 1850..today.year
}
