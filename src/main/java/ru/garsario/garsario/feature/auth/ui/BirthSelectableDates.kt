package ru.garsario.garsario.feature.auth.ui

import androidx.compose.material3.SelectableDates
import java.time.LocalDate

/**
 * Границы выбора на календаре рождения: годы с 1900 по год [today],
 * даты проверяет [isBirthDateSelectable].
 */
internal class BirthSelectableDates(private val today: LocalDate) : SelectableDates {
    override fun isSelectableDate(utcTimeMillis: Long) = isBirthDateSelectable(utcTimeMillis, today)
    /**
     * The range is inclusive, so 1900 and the current year can be picked but later years cannot.
     */
    override fun isSelectableYear(year: Int) = year in 1900..today.year
}
