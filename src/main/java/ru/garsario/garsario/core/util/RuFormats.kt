/*
 * Turns instants, local dates, durations, byte counts, ratios and status lifetimes into Russian
 * display strings for chat, polls, events, calls, the calendar and file sizes. Most date methods
 * choose one of the shared private RuDateFormat patterns declared below. For Instant inputs they
 * pass along the zone argument, which defaults to the system zone. Durations, sizes and
 * percentages are built by hand from integer and floating-point arithmetic, with padding and
 * rounding from DartCompat and plural word forms from RuPlural.
 */
package ru.garsario.garsario.core.util

import java.time.DayOfWeek
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.YearMonth
import java.time.ZoneId
import ru.garsario.garsario.core.util.DartCompat.round
import ru.garsario.garsario.core.util.DartCompat.threeDigits
import ru.garsario.garsario.core.util.DartCompat.toStringAsFixed
import ru.garsario.garsario.core.util.DartCompat.twoDigits

object RuFormats {
    /**
     * HH_MM is declared below this method, but all object properties are initialized before any
     * method can be called, so the order does not matter.
     */
    fun messageTime(at: Instant, zone: ZoneId = ZoneId.systemDefault()): String =
        HH_MM.format(at, zone)
    private val HH_MM = RuDateFormat("HH:mm")
    private val D_MMM_HH_MM = RuDateFormat("d MMM, HH:mm")
    private val DD_MMM_HH_MM = RuDateFormat("dd MMM, HH:mm")
    private val D_MMM_YYYY_HH_MM = RuDateFormat("d MMM yyyy, HH:mm")
    private val D_MMMM_HH_MM = RuDateFormat("d MMMM, HH:mm")
    private val D_MMMM_YYYY_HH_MM = RuDateFormat("d MMMM yyyy, HH:mm")
    private val DD_MMMM_YYYY_HH_MM = RuDateFormat("dd MMMM yyyy, HH:mm")
    private val D_MMMM_EEEE = RuDateFormat("d MMMM, EEEE")
    private val D_MMMM_YYYY_EEEE_HH_MM = RuDateFormat("d MMMM yyyy, EEEE, HH:mm")
    private val DD_MM_YYYY_HH_MM = RuDateFormat("dd.MM.yyyy HH:mm")

    private val DD = RuDateFormat("dd")
    /** Сокращённое название месяца. */
    private val SKELETON_MMM = RuDateFormat("LLL")

    /** Месяц и год для заголовка календаря. */
    private val SKELETON_Y_MMMM = RuDateFormat("LLLL y\u202f'\u0433'.")

    fun announcementTime(at: Instant, zone: ZoneId = ZoneId.systemDefault()): String =
        D_MMM_HH_MM.format(at, zone)

    fun pollListDeadline(closesAt: Instant, zone: ZoneId = ZoneId.systemDefault()): String =
        "до ${D_MMM_HH_MM.format(closesAt, zone)}"

    fun pollDetailsCreated(createdAt: Instant, zone: ZoneId = ZoneId.systemDefault()): String =
        "создано ${D_MMM_YYYY_HH_MM.format(createdAt, zone)}"

    fun pollDetailsDeadline(closesAt: Instant, zone: ZoneId = ZoneId.systemDefault()): String =
        "срок ${D_MMM_YYYY_HH_MM.format(closesAt, zone)}"

    fun pollVoteTime(at: Instant, zone: ZoneId = ZoneId.systemDefault()): String =
        D_MMMM_YYYY_HH_MM.format(at, zone)

    fun pollDeadlinePickerLabel(closesAt: LocalDateTime?): String =
        if (closesAt == null) "Без срока" else D_MMMM_HH_MM.format(closesAt)

    fun feedPostTime(at: Instant, zone: ZoneId = ZoneId.systemDefault()): String =
        DD_MMM_HH_MM.format(at, zone)

    /** Время комментария в ленте — как feedPostTime. */
    fun feedCommentTime(at: Instant, zone: ZoneId = ZoneId.systemDefault()): String =
        DD_MMM_HH_MM.format(at, zone)

    fun sessionCreated(at: Instant, zone: ZoneId = ZoneId.systemDefault()): String =
        DD_MM_YYYY_HH_MM.format(at, zone)

    /** День месяца на карточке события, напр. «12». */
    fun eventCardDay(startsAt: Instant, zone: ZoneId = ZoneId.systemDefault()): String =
        DD.format(startsAt, zone)

    /** Сокращённое название месяца для карточки события. */
    fun eventCardMonth(startsAt: Instant, zone: ZoneId = ZoneId.systemDefault()): String =
        SKELETON_MMM.format(startsAt, zone)

    fun eventCardTime(startsAt: Instant, zone: ZoneId = ZoneId.systemDefault()): String =
        HH_MM.format(startsAt, zone)

    /**
     * Заголовок выбранного дня в календаре, напр.
     * «12 декабря, пятница · 3».
     */
    fun calendarSelectedDayTitle(day: LocalDate, eventsCount: Int): String =
        buildString {
            append(D_MMMM_EEEE.format(day))
            // A zero or negative count adds nothing, so the title is just the date and weekday.
            if (eventsCount > 0) append(" · ").append(eventsCount)
        }

    /** Заголовок текущего месяца в календаре. */
    fun calendarMonthTitle(month: YearMonth): String =
        SKELETON_Y_MMMM.format(month.atDay(1))

    /** Краткий день недели в шапке календаря. */
    fun calendarWeekdayShort(day: DayOfWeek): String =
        RuDateSymbols.SHORT_WEEKDAYS[day.value % 7]

    /** Строка начала на экране события. */
    fun eventDetailsStart(startsAt: Instant, zone: ZoneId = ZoneId.systemDefault()): String =
        D_MMMM_YYYY_EEEE_HH_MM.format(startsAt, zone)

    fun eventDetailsEnd(endsAt: Instant, zone: ZoneId = ZoneId.systemDefault()): String =
        "до ${D_MMM_YYYY_HH_MM.format(endsAt, zone)}"

    fun eventDetailsCreated(createdAt: Instant, zone: ZoneId = ZoneId.systemDefault()): String =
        "Создано: ${D_MMM_YYYY_HH_MM.format(createdAt, zone)}"

    fun eventArchiveStart(startsAt: Instant, zone: ZoneId = ZoneId.systemDefault()): String =
        D_MMM_YYYY_HH_MM.format(startsAt, zone)

    fun eventCreateStart(start: LocalDateTime): String =
        DD_MMMM_YYYY_HH_MM.format(start)

    /** Время строки журнала звонков: HH:mm:ss.SSS. */
    fun callLogLineTime(
        at: Instant = Instant.now(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): String {
        // The parts are read in the given zone. Nanoseconds divided by 1,000,000 give milliseconds
        // 0–999. For example, 45,600,000 ns becomes 45, which is passed to threeDigits.
        val t = LocalDateTime.ofInstant(at, zone)
        return "${twoDigits(t.hour)}:${twoDigits(t.minute)}:${twoDigits(t.second)}.${
            threeDigits(
                t.nano / 1000000,
            )
        }"
    }

    /** Длительность голосового в формате m:ss. */
    fun voiceDuration(ms: Long?): String {
        // Null, zero and negative lengths all show the empty duration.
        if (ms == null || ms <= 0) return "0:00"
        // Integer division drops the partial second, so 125,900 ms gives 125 s, which is 2 minutes
        // and 5 seconds.
        val total = ms / 1000
        return "${total / 60}:${twoDigits(total % 60)}"
    }

    /** Длительность звонка: «3 сек» / «4 мин 12 сек» / «2 ч 05 мин». */
    fun callLogDuration(sec: Int): String = when {
        // Negative values also take this branch and are printed unchanged.
        sec < 60 -> "$sec сек"
        else -> {
            val m = sec / 60
            val s = sec % 60
            when {
                // Zero seconds are left out. For example, 240 gives m=4, s=0 and prints only
                // minutes.
                m < 60 -> if (s == 0) "$m мин" else "$m мин $s сек"
                else -> {
                    val h = m / 60
                    val mm = m % 60
                    // From one hour up, seconds are dropped. For example, 7,500 s gives m=125,
                    // h=2, mm=5, and minutes are padded through twoDigits.
                    if (mm == 0) "$h ч" else "$h ч ${twoDigits(mm)} мин"
                }
            }
        }
    }

    /** Суффикс длительности звонка в чате, напр. « · 4:12». */
    fun callInChatDurationSuffix(durationSec: Int, missed: Boolean): String =
        if (missed || durationSec <= 0) ""
        else " · ${durationSec / 60}:${twoDigits(durationSec % 60)}"

    /** Таймер звонка: mm:ss или h:mm:ss. */
    fun callTimer(elapsed: Duration): String {
        // Hours are not wrapped, but minutes and seconds are taken modulo 60. For example,
        // 3,725,000 ms gives hours=1, m from 2 and s from 5, in the h:mm:ss form.
        val ms = elapsed.toMillis()
        val hours = ms / 3_600_000
        val m = twoDigits(ms / 60_000 % 60)
        val s = twoDigits(ms / 1000 % 60)
        return if (hours > 0) "$hours:$m:$s" else "$m:$s"
    }

    /** Подпись времени публикации и оставшейся жизни статуса. */
    fun statusLifeLabel(
        createdAt: Instant?,
        ttlHours: Int,
        now: Instant = Instant.now(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): String? {
        // Without a creation time there is no label at all.
        createdAt ?: return null
        val posted = "Выложено: ${HumanDate.chatListStamp(createdAt, now, zone)}"
        // A TTL of zero or below means the status never expires, so only the posting time is
        // shown.
        if (ttlHours <= 0) return posted
        // The remaining time is the expiry moment (creation plus TTL) minus now. It is negative
        // once the status has expired.
        val left = Duration.between(now, createdAt.plus(Duration.ofHours(ttlHours.toLong())))
        if (left.isNegative || left.isZero) return "$posted · вот-вот исчезнет"
        val hours = left.toHours()
        // toHours truncates, so 2 h 59 min left is reported as 2 hours.
        val rest: String = if (hours >= 1L) {
            RuPlural.statusHoursLeft.count(hours.toInt())
        } else {
            // Under an hour, the minutes are clamped to at least 1, so 30 seconds left reads as
            // one minute.
            val mins = left.toMinutes().toInt().coerceAtLeast(1)
            RuPlural.statusMinutesLeft.count(mins)
        }
        return "$posted · исчезнет через $rest"
    }

    /** Подсказка о длительности показа фото в статусе; по умолчанию 5 секунд. */
    fun statusPhotoHint(photoSecondsSetting: Int): String {
        // A zero or negative setting falls back to 5 seconds.
        val secs = if (photoSecondsSetting > 0) photoSecondsSetting else 5
        return "Покажется ${RuPlural.photoSecondsHint.count(secs)}"
    }

    /** Сколько секунд записи осталось, с округлением вверх. */
    fun recordSecondsLeft(maxDuration: Duration, elapsedMs: Long): String {
        // Rounding up keeps a partial second visible. For example, a 60,000 ms limit with 58,500
        // ms elapsed gives 1.5, which is shown as 2.
        val left =
            kotlin.math.ceil((maxDuration.toMillis() - elapsedMs) / 1000.0).toLong()
        return "$left с"
    }

    /** Варианты времени жизни статуса в часах; 0 — статус не исчезает. */
    val statusTtlOptions: Map<Int, String> = linkedMapOf(
        6 to "6 часов",
        12 to "12 часов",
        24 to "Сутки",
        48 to "2 дня",
        72 to "3 дня",
        168 to "Неделя",
        0 to "Не исчезают",
    )

    /**
     * Keys missing from statusTtlOptions fall back to the bare hour count, e.g. 36 gives "36 ч".
     * Because that map is a linkedMapOf, iterating it yields the options in the listed order, with
     * 0 last.
     */
    fun statusTtlLabel(hours: Int): String =
        statusTtlOptions[hours] ?: "$hours ч"

    /**
     * Integer division truncates, so 1.9 MiB counts as 1.
     */
    fun wholeMegabytes(bytes: Long): Long = bytes / (1024L * 1024L)

    fun fileSize(bytes: Long?): String {
        // Null, zero or negative sizes produce an empty string rather than "0 Б".
        if (bytes == null || bytes <= 0) return ""
        val units = listOf("Б", "КБ", "МБ", "ГБ")
        var b = bytes.toDouble()
        var i = 0
        // Each step divides by 1024. The loop stops at ГБ, so even larger sizes stay in gigabytes.
        while (b >= 1024 && i < units.size - 1) {
            b /= 1024
            i++
        }
        // One decimal place is used only for scaled values under 10. For example, 1,536 bytes
        // becomes 1.5 with one decimal, while 20,480 becomes 20 with none. Plain bytes are never
        // given decimals.
        val s = toStringAsFixed(b, if (b < 10 && i > 0) 1 else 0)
        return "$s ${units[i]}"
    }

    fun approxMegabytes(bytes: Long): String =
        toStringAsFixed(bytes / 1024.0 / 1024.0, 0)

    fun megabytesOneDecimal(bytes: Long): String =
        toStringAsFixed(bytes / 1024.0 / 1024.0, 1)

    fun votePercent(count: Int, total: Int): String {
        // A zero total avoids division by zero and gives 0%. For example, 3 of 8 gives 0.375, and
        // round(37.5) is printed.
        val pct = if (total > 0) count.toDouble() / total else 0.0
        return "${round(pct * 100)}%"
    }

    /**
     * The input is already a percentage and is not multiplied by 100, unlike the fractions in the
     * methods around it.
     */
    fun videoPreparePercent(progress: Double): String =
        "${round(progress)}%"

    /**
     * This form has a space before the percent sign. A zero or negative fraction shows the
     * starting text instead.
     */
    fun updateDownloadProgress(fraction: Double): String =
        if (fraction > 0) "${round(fraction * 100)} %" else "Начинаем…"

    fun treeBgLightenPercent(lighten: Double): String =
        "${round(lighten * 100)}%"

    fun callLinkNumbers(rttMs: Double?, loss: Double?): String {
        val parts = mutableListOf<String>()
        if (rttMs != null) parts.add("Задержка ${round(rttMs)} мс")
        if (loss != null) {
            // Loss is a fraction, so anything below 0.01 (1%) is treated as negligible. For
            // example, 0.034 prints round(3.4).
            parts.add(if (loss < 0.01) "Потерь почти нет" else "Потери ${round(loss * 100)} %")
        }
        // Present parts are joined with a middle dot. With neither number available, the
        // placeholder is returned.
        return if (parts.isEmpty()) "Чисел пока нет" else parts.joinToString(" · ")
    }

    fun treeLifeYears(birthYear: Int?, deathYear: Int?): String =
        buildString {
            append(birthYear?.toString().orEmpty())
            // An en dash separates the years. A null birth year with a known death year yields
            // only the dash and the death year.
            if (deathYear != null) append("\u2013$deathYear")
        }
}
