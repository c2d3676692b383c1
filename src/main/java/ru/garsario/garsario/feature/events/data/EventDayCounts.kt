package ru.garsario.garsario.feature.events.data

/**
 * Day-bucketed event counts driving the Events nav badge and its chips.
 * [today] / [tomorrow] / [dayAfter] route by the event's local calendar
 * start date; a crossing event counts on its start date.
 * [window] is start-date-in-`[0, days)`.
 */
data class EventDayCounts(
    val today: Int = 0,
    val tomorrow: Int = 0,
    val dayAfter: Int = 0,
    val window: Int = 0,
)
