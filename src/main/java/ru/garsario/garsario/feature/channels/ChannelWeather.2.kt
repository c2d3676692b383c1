package ru.garsario.garsario.feature.channels

import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Clock times always show Moscow time, whatever the device zone, e.g. "14:05".
 */
val weatherClock = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.of("Europe/Moscow"))

/** Возраст слепка: «12 мин назад», «3 ч назад», «2 дн назад». */
fun weatherAge(updated: Instant, now: Instant): String {
    // A snapshot stamped after now, from clock skew, shows "0 мин назад" instead of a negative
    // age.
    val minutes = Duration.between(updated, now).toMinutes().coerceAtLeast(0)
    return when {
        minutes < 60 -> "$minutes мин назад"
        // Integer division rounds down, so 119 minutes shows "1 ч назад".
        minutes < 24 * 60 -> "${minutes / 60} ч назад"
        else -> "${minutes / (24 * 60)} дн назад"
    }
}

/** Русское склонение дней прогноза: 2 дня, 5 дней, 21 день. */
fun weatherDaysLabel(count: Int): String {
    val word = when {
        // The 11..14 check must come first: 11 ends in 1 but takes "дней", and so does 112.
        count % 100 in 11..14 -> "дней"
        count % 10 == 1 -> "день"
        count % 10 in 2..4 -> "дня"
        else -> "дней"
    }
    return "Прогноз на $count $word"
}

/** Символ погоды по коду состояния. */
fun weatherSymbol(code: String): String = when {
    "thunder" in code -> "⛈"
    "snow" in code -> "❄"
    "rain" in code || "sleet" in code -> "🌧"
    "fog" in code -> "🌫"
    "clearsky" in code -> if ("night" in code) "☾" else "☀"
    "fair" in code || "partlycloudy" in code -> "⛅"
    else -> "☁"
}
