package ru.garsario.garsario.core.util

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/**
 * «Человекочитаемость» дат: форматирование времени/дат для UI —
 * список чатов, разделители дней. Разбор строковых дат идёт через [DartCompat].
 */
object HumanDate {

    private val HH_MM = RuDateFormat("HH:mm")
    private val D_MMM = RuDateFormat("d MMM")
    private val DD_MM_YYYY = RuDateFormat("dd.MM.yyyy")
    private val D_MMMM = RuDateFormat("d MMMM")
    private val D_MMMM_YYYY = RuDateFormat("d MMMM yyyy")

    private val DAYS_AGO_WORDS = mapOf(
        2 to "Два дня назад",
        3 to "Три дня назад",
        4 to "Четыре дня назад",
        5 to "Пять дней назад",
    )

    // ---- Разбор даты из строки сервера ------------------------------------------

    /**
     * Разбирает дату из значения сервера: готовые [Instant]/[OffsetDateTime]/[ZonedDateTime]
     * возвращаются как instant, [LocalDateTime] переводится через [zone], строки разбираются
     * через [DartCompat]. null — если значение пустое или строку не удаётся распарсить.
     */
    fun parseServerDate(v: Any?, zone: ZoneId = ZoneId.systemDefault()): Instant? {
        // JsonNull is caught here because its content reads as the text "null", which would
        // otherwise reach the string parser.
        if (v == null || v is JsonNull) return null
        if (v is Instant) return v
        if (v is OffsetDateTime) return v.toInstant()
        if (v is ZonedDateTime) return v.toInstant()
        // A LocalDateTime has no offset, so the zone fixes the instant. In a DST gap or overlap,
        // java.time shifts or picks the earlier offset.
        if (v is LocalDateTime) return v.atZone(zone).toInstant()
        val s = when (v) {
            is JsonPrimitive -> v.content
            else -> v.toString()
        }
        if (s.isEmpty()) return null
        // An unparseable string yields null here rather than throwing.
        val parsed = DartCompat.tryParseDateTime(s) ?: return null
        return parsed.toInstant(zone)
    }

    /** Разобранный instant либо [fallback], если строка даты битая/отсутствует. */
    fun parseServerDateOr(v: Any?, fallback: Instant, zone: ZoneId = ZoneId.systemDefault()): Instant =
        parseServerDate(v, zone) ?: fallback

    // ---- Сетка дат для списка / разделителей ------------------------------------

    /**
     * «09:41» (сегодня) / «Вчера» / «Два дня назад» … «Пять дней назад» / «4 июн» (этот год)
     * / «04.06.2024» (прошлый год).
     */
    fun chatListStamp(at: Instant, now: Instant = Instant.now(), zone: ZoneId = ZoneId.systemDefault()): String {
        val d: LocalDateTime = LocalDateTime.ofInstant(at, zone)
        val date: LocalDate = d.toLocalDate()
        val daysAgo: Int = daysAgo(date, now, zone)
        return when {
            // Negative values mean a future date, for example from a clock ahead of now. These
            // still show as a time.
            daysAgo <= 0 -> HH_MM.format(d)
            daysAgo == 1 -> "Вчера"
            // The map covers only 2 to 5 days, so 6 days ago falls through to a date.
            DAYS_AGO_WORDS[daysAgo] != null -> DAYS_AGO_WORDS[daysAgo]!!
            // The year is compared in the same zone as the day count, so a message from 31
            // December shown on 1 January gets the full date.
            d.year == now.atZone(zone).year -> D_MMM.format(d)
            else -> DD_MM_YYYY.format(d)
        }
    }

    /** Метка разделителя дня:
     *  «Сегодня» / «Вчера» / «Два дня назад» … «Пять дней назад» / «4 июня» / «4 июня 2024». */
    fun daySeparatorLabel(at: Instant, now: Instant = Instant.now(), zone: ZoneId = ZoneId.systemDefault()): String {
        val d: LocalDateTime = LocalDateTime.ofInstant(at, zone)
        val date: LocalDate = d.toLocalDate()
        val daysAgo: Int = daysAgo(date, now, zone)
        return when {
            daysAgo <= 0 -> "Сегодня"
            daysAgo == 1 -> "Вчера"
            DAYS_AGO_WORDS[daysAgo] != null -> DAYS_AGO_WORDS[daysAgo]!!
            d.year == now.atZone(zone).year -> cap(D_MMMM.format(d))
            else -> cap(D_MMMM_YYYY.format(d))
        }
    }

    /** Два instant'а в один локальный день? */
    fun sameDay(a: Instant, b: Instant, zone: ZoneId = ZoneId.systemDefault()): Boolean =
        a.atZone(zone).toLocalDate() == b.atZone(zone).toLocalDate()

    /** Компактный ключ дня (yyyyMMdd) — для сравнения границ дней. */
    fun dayKey(at: Instant, zone: ZoneId = ZoneId.systemDefault()): Int {
        val d = at.atZone(zone)
        // For example, 4 June 2024 gives 20240604. For positive years, numeric order matches
        // calendar order.
        return d.year * 10000 + d.monthValue * 100 + d.dayOfMonth
    }

    /** Дней от сегодня до [at] (0 = сегодня, 1 = завтра, −1 = вчера, …). */
    fun daysFromToday(at: Instant, now: Instant = Instant.now(), zone: ZoneId = ZoneId.systemDefault()): Int {
        // Future days count positive here, the opposite sign of daysAgo.
        return clampToInt(
            ChronoUnit.DAYS.between(
                now.atZone(zone).toLocalDate(),
                at.atZone(zone).toLocalDate(),
            )
        )
    }

    /**
     * DAYS.between returns Long. Extreme instants are clamped so toInt cannot wrap.
     */
    private fun clampToInt(v: Long): Int =
        v.coerceIn(Int.MIN_VALUE.toLong(), Int.MAX_VALUE.toLong()).toInt()

    // ----- Время -> серверу ------------------------------------------------

    /** Любой instant в переносимый UTC ISO-8601. */
    fun toServerIso(at: Instant): String {
        return DartCompat.toIso8601Utc(at)
    }

    /**
     * Локальное [LocalDateTime] в зоне [zone] -> строка сервера.
     */
    fun toServerIso(local: LocalDateTime, zone: ZoneId = ZoneId.systemDefault()): String {
        val instant = local.atZone(zone).toInstant()
        return toServerIso(instant)
    }

    // ---- Общие утилиты -------------------------------------------------------------

    private fun daysAgo(day: LocalDate, now: Instant, zone: ZoneId): Int {
        val today = now.atZone(zone).toLocalDate()
        // Argument order makes past days positive: yesterday gives 1.
        return clampToInt(ChronoUnit.DAYS.between(day, today))
    }

    /**
     * Locale.ROOT keeps the case mapping independent of the device locale.
     */
    private fun cap(s: String): String =
        if (s.isEmpty()) s else s.substring(0, 1).uppercase(Locale.ROOT) + s.substring(1)
}
