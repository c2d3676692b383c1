package ru.garsario.garsario.feature.events.ui

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import ru.garsario.garsario.core.util.PluralForms
import ru.garsario.garsario.core.util.RuDateFormat
import ru.garsario.garsario.feature.events.data.FamilyEvent

/**
 * Семейный календарь — правила сетки: месяцы как страницы, недели Пн…Вс,
 * маркеры по числу событий дня.
 *
 * Страницы считаются от фиксированной [FIRST_MONTH], а правая граница — не раньше
 * декабря 2035 и не ближе десяти лет от сегодня.
 */
object CalendarGrid {

    /**
     * Counts above this draw exactly four markers; zero or negative counts draw none.
     */
    const val MAX_MARKERS = 4

    /** Левая граница ленты месяцев; правая — [lastMonth]. */
    val FIRST_MONTH: YearMonth = YearMonth.of(2020, 1)

    /** Правая граница ленты месяцев: не раньше декабря 2035 и не ближе десяти лет от [today]. */
    fun lastMonth(today: LocalDate): YearMonth =
        maxOf(YearMonth.of(2035, 12), YearMonth.from(today).plusYears(10))

    /** Сколько месяцев между [FIRST_MONTH] и [last] (обе включительно) — размер ленты. */
    fun monthCount(last: YearMonth): Int =
        indexOf(last) + 1

    /** Месяц страницы [index] — ровно обратно к [indexOf]. */
    fun monthAt(index: Int): YearMonth =
        FIRST_MONTH.plusMonths(index.toLong())

    /** Страница, на которой лежит [month]; без зажима в диапазон ленты. */
    fun indexOf(month: YearMonth): Int =
        ChronoUnit.MONTHS.between(FIRST_MONTH, month).toInt()

    /** Страница [month], зажатая в границы ленты от [FIRST_MONTH] до [last] включительно. */
    fun pageOf(month: YearMonth, last: YearMonth): Int =
        indexOf(month).coerceIn(0, indexOf(last))

    /**
     * Сетка месяца: список недель, каждая строго из семи дней, Пн…Вс, с хвостами
     * соседних месяцев.
     */
    fun weeks(month: YearMonth): List<List<LocalDate>> {
        val first = month.atDay(1)
        // Monday is 1 in DayOfWeek, so the 1st steps back by value minus one days; a Wednesday 1st
        // starts two days earlier.
        val start = first.minusDays((first.dayOfWeek.value - DayOfWeek.MONDAY.value).toLong())
        val last = month.atEndOfMonth()
        // Sunday is 7, so the month end moves forward to the next Sunday, or stays if it already
        // is one.
        val end = last.plusDays((DayOfWeek.SUNDAY.value - last.dayOfWeek.value).toLong())
        // Start is a Monday and end a Sunday, so total is always a multiple of seven: 28 to 42
        // days, 4 to 6 weeks.
        val total = (ChronoUnit.DAYS.between(start, end) + 1L).toInt()
        return (0 until total / 7).map { week ->
            (0..6).map { start.plusDays(week * 7L + it) }
        }
    }

    /** События, сгруппированные по дню начала в [zone] и отсортированные по времени начала. */
    fun byDay(
        events: List<FamilyEvent>,
        zone: ZoneId = ZoneId.systemDefault(),
    ): Map<LocalDate, List<FamilyEvent>> =
        events.groupBy { it.startsAt.atZone(zone).toLocalDate() }
            .mapValues { (_, day) -> day.sortedBy { it.startsAt } }

    /** Сколько маркеров нарисовать под числом при [count] событиях. */
    fun markers(count: Int): Int =
        count.coerceIn(0, MAX_MARKERS)

    /** Фраза для озвучивания дня: дата словами, «сегодня», число событий. */
    fun daySpeech(day: LocalDate, today: LocalDate, count: Int): String =
        buildString {
            append(DAY_FOR_SPEECH.format(day))
            if (day == today) append(". Сегодня")
            // Parts are joined with ". "; with zero or fewer events no count is appended.
            if (count > 0) append(". ").append(EVENTS_WORD.count(count))
        }

    private val DAY_FOR_SPEECH = RuDateFormat("d MMMM, EEEE")

    private val EVENTS_WORD = PluralForms(
        one = "мероприятие",
        few = "мероприятия",
        many = "мероприятий",
    )

    /** Порядок недели в сетке. */
    val WEEK: List<DayOfWeek> = listOf(
        DayOfWeek.MONDAY,
        DayOfWeek.TUESDAY,
        DayOfWeek.WEDNESDAY,
        DayOfWeek.THURSDAY,
        DayOfWeek.FRIDAY,
        DayOfWeek.SATURDAY,
        DayOfWeek.SUNDAY,
    )
}
