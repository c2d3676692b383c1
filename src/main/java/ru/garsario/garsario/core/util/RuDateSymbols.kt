/*
 * Builds Russian month and weekday name lists from the JDK's locale data, in each text style, once
 * when the object is first used.
 */
package ru.garsario.garsario.core.util

import java.time.DayOfWeek
import java.time.Month
import java.time.format.TextStyle
import java.util.Locale

/**
 * Русские названия месяцев и дней недели из локали JDK. Дни недели начинаются с воскресенья
 * (индекс `dayOfWeek.value % 7`), месяцы — с января (индекс `monthValue - 1`).
 */
object RuDateSymbols {
    private val RU = Locale.forLanguageTag("ru")

    private fun months(style: TextStyle) = Month.entries.map { it.getDisplayName(style, RU) }
    /**
     * Index 0 maps to DayOfWeek 7 (Sunday) and indexes 1 to 6 map to Monday to Saturday. For
     * example, Wednesday has value 3, and 3 % 7 gives index 3.
     */
    private fun weekdays(style: TextStyle) = (0..6).map { DayOfWeek.of(if (it == 0) 7 else it).getDisplayName(style, RU) }

    /**
     * The FULL style gives the genitive form used inside dates, such as "января", while
     * STANDALONE_MONTHS gives the nominative "январь".
     */
    val MONTHS: List<String> = months(TextStyle.FULL)
    val SHORT_MONTHS: List<String> = months(TextStyle.SHORT)
    val STANDALONE_MONTHS: List<String> = months(TextStyle.FULL_STANDALONE)
    val STANDALONE_SHORT_MONTHS: List<String> = months(TextStyle.SHORT_STANDALONE)
    val NARROW_MONTHS: List<String> = months(TextStyle.NARROW_STANDALONE)
    val WEEKDAYS: List<String> = weekdays(TextStyle.FULL_STANDALONE)
    val SHORT_WEEKDAYS: List<String> = weekdays(TextStyle.SHORT_STANDALONE)
    val NARROW_WEEKDAYS: List<String> = weekdays(TextStyle.NARROW_STANDALONE)
}
