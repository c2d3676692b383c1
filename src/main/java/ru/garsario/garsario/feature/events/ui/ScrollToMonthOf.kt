/*
 * Animates the pager to the page that CalendarGrid assigns to the month containing day.
 */
package ru.garsario.garsario.feature.events.ui

import androidx.compose.foundation.pager.PagerState

import java.time.LocalDate
import java.time.YearMonth

internal suspend fun scrollToMonthOf(pagerState: PagerState, day: LocalDate) {
    val target = CalendarGrid.indexOf(YearMonth.from(day))
    pagerState.animateScrollToPage(target)
}
