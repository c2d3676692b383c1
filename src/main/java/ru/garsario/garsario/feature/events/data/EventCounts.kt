package ru.garsario.garsario.feature.events.data

import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit

/**
 * Aggregate [events] into chip counts relative to [today]/[zone].
 * Routing is by the local calendar date of [FamilyEvent.startsAt]
 * (bucket at today / +1 / +2; a crossing event counts on its start
 * date); the window counts start dates in `[0, windowDays)`.
 */
fun computeEventCounts(
    events: List<FamilyEvent>,
    windowDays: Int,
    today: LocalDate = LocalDate.now(),
    zone: ZoneId = ZoneId.systemDefault(),
): EventDayCounts {
    var t = 0
    var tm = 0
    var da = 0
    var win = 0
    for (e in events) {
        val date = e.startsAt.atZone(zone).toLocalDate()
        // Negative for past dates, so those land in no bucket. With today Monday and a Wednesday
        // start, diff is 2: counted in dayAfter, and in window only when windowDays > 2.
        val diff = ChronoUnit.DAYS.between(today, date)
        if (diff == 0L) t++
        if (diff == 1L) tm++
        if (diff == 2L) da++
        if (diff in 0 until windowDays) win++
    }
    return EventDayCounts(t, tm, da, win)
}
