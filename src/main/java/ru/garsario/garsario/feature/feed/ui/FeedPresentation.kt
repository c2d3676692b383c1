package ru.garsario.garsario.feature.feed.ui

import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import ru.garsario.garsario.feature.announcements.ui.announcementsErrorText

// Единый формат полного времени для тайм-стемпов в ленте.
fun feedFullTime(at: Instant, zone: ZoneId = ZoneId.systemDefault()): String =
    DateTimeFormatter.ofPattern("d MMMM yyyy, HH:mm", Locale.forLanguageTag("ru"))
        .format(at.atZone(zone))

// Короткое относительное время для тайм-стемпа поста («2 ч», «5 мин», «3 янв»).
fun feedRelativeTime(at: Instant, now: Instant, zone: ZoneId = ZoneId.systemDefault()): String {
    // A time ahead of now, e.g. from clock skew, shows as "сейчас" instead of negative minutes.
    val seconds = Duration.between(at, now).seconds.coerceAtLeast(0)
    return when {
        seconds < 60 -> "сейчас"
        // Division truncates: 119 s gives "1 мин", 7 199 s gives "1 ч".
        seconds < 3_600 -> "${seconds / 60} мин"
        seconds < 86_400 -> "${seconds / 3_600} ч"
        else -> {
            val date = at.atZone(zone)
            val sameYear = date.year == now.atZone(zone).year
            DateTimeFormatter.ofPattern(if (sameYear) "d MMM" else "d MMM yyyy", Locale.forLanguageTag("ru"))
                .format(date)
        }
    }
}

// Компактный счётчик: 1,2 тыс. / 3,4 млн, меньшие значения как есть.
fun feedCompactCount(count: Int): String {
    val n = count.coerceAtLeast(0)
    if (n < 1_000) return n.toString()
    val (divisor, suffix) = if (n >= 1_000_000) 1_000_000 to " млн" else 1_000 to " тыс."
    val whole = n / divisor
    // Truncated, not rounded: 1 250 gives "1,2 тыс.", 1 999 gives "1,9 тыс.", 1 050 drops the zero
    // to "1 тыс.".
    val tenth = (n % divisor).toLong() * 10 / divisor
    val decimal = if (tenth == 0L) "" else ",$tenth"
    return "$whole$decimal$suffix"
}

// Чистое правило раскладки фотогалереи по двум колонкам (индексы фото):
// 1 фото → одна колонка; 2 → по одному; 3 → одно слева, два справа; 4+ → первые четыре через одно.
fun feedPhotoColumns(count: Int): List<List<Int>> = when {
    count <= 0 -> emptyList()
    count == 1 -> listOf(listOf(0))
    count == 2 -> listOf(listOf(0), listOf(1))
    count == 3 -> listOf(listOf(0), listOf(1, 2))
    else -> listOf(listOf(0, 2), listOf(1, 3))
}

// Текст ошибки ленты — общий с объявлениями.
fun feedErrorText(t: Throwable?): String = announcementsErrorText(t)
