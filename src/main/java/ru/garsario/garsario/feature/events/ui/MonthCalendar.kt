/*
 * Draws a swipeable month calendar: a HorizontalPager whose page index is mapped to a month by
 * CalendarGrid.monthAt, a header with previous and next buttons, a weekday label row and a grid of
 * DayCell circles built from CalendarGrid.weeks. The caller owns the PagerState, the selected date
 * and the per-day event counts, and gets taps back through onDayClick. A tap on a day from a
 * neighbouring month also scrolls the pager to that month through scrollToMonthOf. The grid height
 * animates toward the row count times the row step, and the pager clips to it.
 */
package ru.garsario.garsario.feature.events.ui

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import java.time.LocalDate
import java.time.YearMonth

import kotlinx.coroutines.launch

import ru.garsario.garsario.core.util.RuFormats
import ru.garsario.garsario.feature.events.common.SectionIconButton
import ru.garsario.garsario.ui.icons.XionIcons

/**
 * Горизонтально-свайповый календарь: пейджер месяцев, шапка с листанием, строка дней недели и
 * сетка дней. Высота прокручиваемой сетки подстраивается под число недель текущего месяца.
 * Листание кнопками и свайпом синхронно; выбор дня подсвечивает ячейку и сообщает наверх.
 */
@Composable
fun MonthCalendar(
    pagerState: PagerState,
    today: LocalDate,
    selected: LocalDate?,
    eventCount: (LocalDate) -> Int,
    onDayClick: (LocalDate) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The scope launches the pager scrolls from button and cell clicks, since animateScrollToPage
    // is a suspend call and cannot run inside a click lambda.
    val scope = rememberCoroutineScope()
    val colors = MaterialTheme.colorScheme
    // The header title, button enablement and grid height follow currentPage, while each pager
    // page works out its own month from pageIndex.
    val page = pagerState.currentPage
    val month = CalendarGrid.monthAt(page)
    // Font scale is floored at 1, so small system fonts never shrink cells below CellSize. At
    // scale 1.3 the diameter is 36 × 1.3 = 46.8dp and the row step is 62.8dp.
    val fontScale = LocalDensity.current.fontScale.coerceAtLeast(1f)
    val cellDiameter = CellSize * fontScale
    // Шаг строки — диаметр кружка плюс место под маркеры.
    val cellStep = cellDiameter + DayRowGap

    Column(modifier = modifier.padding(horizontal = 6.dp, vertical = 8.dp)) {
        // Шапка «‹ месяц ›»: кнопки листают и блокируются на краях листаемого диапазона.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The previous button reuses the right chevron, flipped with mirrored = true. It is
            // disabled on page 0, so page - 1 is never negative.
            SectionIconButton(
                XionIcons.chevronRight,
                "Предыдущий месяц",
                { scope.launch { pagerState.animateScrollToPage(page - 1) } },
                enabled = page > 0,
                mirrored = true,
            )
            Text(
                text = RuFormats.calendarMonthTitle(month),
                modifier = Modifier.weight(1f).semantics { heading() },
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleMedium,
            )
            // Disabled on the last page, so page + 1 stays below pageCount.
            SectionIconButton(
                XionIcons.chevronRight,
                "Следующий месяц",
                { scope.launch { pagerState.animateScrollToPage(page + 1) } },
                enabled = page < pagerState.pageCount - 1,
            )
        }
        // Короткие подписи дней недели над сеткой; узел скрыт от специальных возможностей.
        Row(
            modifier = Modifier.fillMaxWidth()
                .padding(top = 4.dp, bottom = 2.dp)
                .clearAndSetSemantics {},
            verticalAlignment = Alignment.Top,
        ) {
            // Labels follow CalendarGrid.WEEK order, which has to match the order of days inside
            // each week row for columns to line up. Each label takes weight(1f), the same share of
            // width as one day cell.
            CalendarGrid.WEEK.forEach { dow ->
                Text(
                    text = RuFormats.calendarWeekdayShort(dow),
                    modifier = Modifier.weight(1f),
                    color = colors.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
        // Высоту сетки анимируем: соседние месяцы имеют разное число недель.
        val weeksHeight by animateDpAsState(
            targetValue = cellStep * CalendarGrid.weeks(month).size,
            label = "calendarHeight",
        )
        // The pager's height is the animated value, so when a month needs more weeks than the
        // current height allows, clipToBounds hides the extra rows until the animation settles. At
        // scale 1, a 5-week month is 5 × 52 = 260dp and a 6-week month is 312dp.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxWidth().height(weeksHeight).clipToBounds(),
            verticalAlignment = Alignment.Top,
        ) { pageIndex ->
            val shownMonth = CalendarGrid.monthAt(pageIndex)
            // Unbounded wrapContentHeight lets the column take its full natural height even while
            // the pager is shorter mid-animation. Rows therefore keep their cellStep height
            // instead of being squeezed, and top alignment pins the first row in place.
            Column(modifier = Modifier.fillMaxWidth().wrapContentHeight(Alignment.Top, unbounded = true)) {
                CalendarGrid.weeks(shownMonth).forEach { week ->
                    Row(
                        modifier = Modifier.fillMaxWidth().height(cellStep),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // inMonth compares each cell with the month of this page, not with the
                        // current page, so the dimming of neighbouring days stays correct on pages
                        // that are partly swiped in.
                        week.forEach { cellDate ->
                            DayCell(
                                date = cellDate,
                                inMonth = YearMonth.from(cellDate) == shownMonth,
                                today = today,
                                selected = cellDate == selected,
                                eventCount = eventCount(cellDate),
                                diameter = cellDiameter,
                                onClick = {
                                    onDayClick(cellDate)
                                    // Палец дотянулся до дня соседнего (приклеенного) месяца — переезжаем туда же.
                                    if (YearMonth.from(cellDate) != shownMonth) {
                                        // onDayClick runs first and synchronously; the scroll to
                                        // the neighbouring month follows in a coroutine.
                                        scope.launch { scrollToMonthOf(pagerState, cellDate) }
                                    }
                                },
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Одна ячейка без рамки: цифра в кружке — заполнен только выбранный день, «сегодня» помечен мягким
 * фоном; ниже маркеры событий.
 */
@Composable
private fun RowScope.DayCell(
    date: LocalDate,
    inMonth: Boolean,
    today: LocalDate,
    selected: Boolean,
    eventCount: Int,
    diameter: Dp,
    onClick: () -> Unit,
) {
    // Styling priority is selected over today over in-month. A day that is both selected and today
    // gets the primary disc with onPrimary text.
    val colors = MaterialTheme.colorScheme
    val isToday = date == today
    // Only selected and today cells get a visible disc; all other cells have a transparent
    // background.
    val disc = when {
        selected -> colors.primary
        isToday -> colors.primaryContainer
        else -> Color.Transparent
    }
    // The number colour pairs with the disc chosen above, so text contrast matches its background
    // in every case.
    val numberColor = when {
        selected -> colors.onPrimary
        isToday -> colors.onPrimaryContainer
        inMonth -> colors.onSurface
        else -> colors.outline // приклеенные дни чужих месяцев — приглушены
    }
    // Markers are dimmed for days outside the page's month, the same way as their numbers.
    val markerColor = if (inMonth) colors.primary else colors.outline
    // Selected and today days are drawn semi-bold; all others use normal weight.
    val numberWeight = if (selected || isToday) FontWeight.SemiBold else FontWeight.Normal
    // selectable with Role.Button, together with mergeDescendants, makes the whole column one
    // focusable node that is announced by CalendarGrid.daySpeech. fillMaxHeight stretches it over
    // the row's cellStep height.
    Column(
        modifier = Modifier.weight(1f).fillMaxHeight()
            .selectable(selected = selected, role = Role.Button, onClick = onClick)
            .semantics(mergeDescendants = true) {
                contentDescription = CalendarGrid.daySpeech(date, today, eventCount)
            },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The disc is 94% of the incoming max width, and that width is capped at diameter first.
        // With a 36dp diameter in a 40dp cell the disc is 33.84dp; in a 30dp cell it is 28.2dp.
        // aspectRatio(1f) keeps it round.
        Box(
            modifier = Modifier.widthIn(max = diameter).fillMaxWidth(CircleFill).aspectRatio(1f)
                .clip(CircleShape)
                .background(disc),
            contentAlignment = Alignment.Center,
        ) {
            // Озвучивает ячейка целиком; цифру из дерева семантики убираем.
            Text(
                text = date.dayOfMonth.toString(),
                modifier = Modifier.clearAndSetSemantics {},
                color = numberColor,
                fontWeight = numberWeight,
                maxLines = 1,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
        // The 4dp gap plus the 6dp marker row fit inside the 16dp DayRowGap that is added to each
        // row's height.
        Spacer(modifier = Modifier.height(4.dp))
        // The marker row has a fixed 6dp height, so cells line up whether or not a day has events.
        Row(
            modifier = Modifier.height(6.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The dot count comes from CalendarGrid.markers(eventCount), not from eventCount
            // directly. Dots sit 2dp apart.
            repeat(CalendarGrid.markers(eventCount)) {
                // Each dot is a MarkerDiameter circle filled with the in-month or dimmed marker
                // colour.
                Box(
                    modifier = Modifier.size(MarkerDiameter).clip(CircleShape)
                        .background(markerColor),
                )
            }
        }
    }
}

/** Доля ширины ячейки, занятая диском: соседние кружки не сливаются. */
private const val CircleFill = 0.94f

/** Базовый диаметр кружка дня; растёт вместе с крупным шрифтом. */
private val CellSize = 36.dp

/** Диаметр точки-маркера событий под цифрой. */
private val MarkerDiameter = 5.dp

/** Добавка к диаметру кружка в высоте строки: место под маркеры. */
private val DayRowGap = 16.dp
