/*
 * Decides whether a daily dark window covers a time and finds the next moment that window starts
 * or ends.
 */
package ru.garsario.garsario.core.theme

import java.time.LocalDateTime
import java.time.LocalTime

object DarkSchedule {
    // When from is after to, the dark period wraps past midnight.
    fun isDark(now: LocalTime, from: LocalTime, to: LocalTime): Boolean {
        // Seconds and nanos are dropped, so 06:59:59 compares as 06:59.
        val n = now.withSecond(0).withNano(0)
        return when { from == to -> false; from < to -> n >= from && n < to; else -> n >= from || n < to }
    }
    fun nextChange(now: LocalDateTime, from: LocalTime, to: LocalTime): LocalDateTime {
        // A boundary equal to now moves to tomorrow, so the result is always strictly after now.
        fun next(t: LocalTime): LocalDateTime { val today = now.toLocalDate().atTime(t); return if (today.isAfter(now)) today else today.plusDays(1) }
        val a = next(from); val b = next(to); return if (a.isBefore(b)) a else b
    }
}
