/*
 * Validates a JSON weather snapshot for one channel and builds a ChannelWeather from it. A wrong
 * identity, wrong metadata, bad timestamps or a bad current reading reject the whole snapshot,
 * while bad hourly or daily entries are only dropped. parse drives the work, using point for hour
 * readings, day for daily entries, number for bounded numeric fields and safeLink for the
 * attribution links. Any exception inside parse yields null. Top-level helpers format the
 * snapshot's age, a Russian day-count label and a symbol for a condition code.
 */
package ru.garsario.garsario.feature.channels

import java.net.URI
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.ranges.ClosedFloatingPointRange
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

data class ChannelWeather(
    val channelId: String,
    val updatedAt: Instant,
    val modelUpdatedAt: Instant,
    val current: WeatherHour,
    val description: String,
    val hourly: List<WeatherHour>,
    val daily: List<WeatherDay>,
    val sourceUrl: String,
    val licenseUrl: String,
) {
    /**
     * True once updatedAt is more than three hours (10,800 s) before now; a snapshot exactly three
     * hours old still counts as fresh.
     */
    fun stale(now: Instant = Instant.now()): Boolean = updatedAt.isBefore(now.minusSeconds(3 * 60 * 60))

    companion object {
        const val SOURCE_URL = "https://www.met.no/en"
        const val LICENSE_URL = "https://api.met.no/doc/License"
        fun parse(raw: JsonObject?, channelId: String, now: Instant = Instant.now()): ChannelWeather? = runCatching {
            raw ?: return@runCatching null
            // The version check passes only for exactly 1.0, because number returns null for any
            // value outside the 1.0..1.0 range.
            if (channelId.isBlank() || raw.string("channelId") != channelId || raw.number("version", 1.0..1.0) != 1.0) return null
            if (raw.string("city") != "Владикавказ" || raw.string("timezone") != "Europe/Moscow" || raw.string("source") != "MET Norway") return null
            val updated = Instant.parse(raw.string("updatedAt") ?: return null)
            val model = Instant.parse(raw.string("modelUpdatedAt") ?: return null)
            // Allows up to five minutes of clock skew; any later timestamp rejects the snapshot.
            if (updated.isAfter(now.plusSeconds(300)) || model.isAfter(now.plusSeconds(300))) return null
            val current = point(raw["current"] as? JsonObject) ?: return null
            // The current reading may lie at most one hour ahead of now.
            if (current.time.isAfter(now.plusSeconds(3_600))) return null
            val description = (raw["current"] as? JsonObject)?.string("description").orEmpty().take(200)
            // At most 48 raw entries are read. For duplicate times the first one is kept, and
            // after sorting only the 24 earliest remain, so 30 valid hours keep hours 1 to 24.
            val hourly = (raw["hourly"] as? JsonArray).orEmpty().take(48).mapNotNull { point(it as? JsonObject) }
                .distinctBy { it.time }.sortedBy { it.time }.take(24)
            // Works like hourly: at most 14 entries are read, and the 7 earliest distinct dates
            // are kept.
            val daily = (raw["daily"] as? JsonArray).orEmpty().take(14).mapNotNull { day(it) }
                .distinctBy { it.date }.sortedBy { it.date }.take(7)
            ChannelWeather(
                channelId = channelId,
                updatedAt = updated,
                modelUpdatedAt = model,
                current = current,
                description = description,
                hourly = hourly,
                daily = daily,
                sourceUrl = safeLink(raw.string("sourceUrl"), SOURCE_URL),
                licenseUrl = safeLink(raw.string("licenseUrl"), LICENSE_URL),
            )
        }.getOrNull()

        // Returns null when time is missing or unparsable or when temperature is missing or
        // outside −100..70. Wind and precipitation become null instead of rejecting the entry.
        private fun point(raw: JsonObject?) = runCatching {
            raw ?: return@runCatching null
            val time = Instant.parse(raw.string("time") ?: return@runCatching null)
            WeatherHour(
                time = time,
                temperature = raw.number("temperature", -100.0..70.0) ?: return@runCatching null,
                wind = raw.number("wind", 0.0..150.0),
                symbol = raw.string("symbol").orEmpty().take(80),
                precipitation = raw.number("precipitation", 0.0..500.0),
            )
        }.getOrNull()

        private fun day(value: JsonElement) = runCatching {
            val raw = value as? JsonObject ?: return@runCatching null
            val low = raw.number("low", -100.0..70.0) ?: return@runCatching null
            val high = raw.number("high", -100.0..70.0) ?: return@runCatching null
            // A day whose low exceeds its high is dropped; equal values are accepted.
            if (low > high) return@runCatching null
            WeatherDay(LocalDate.parse(raw.string("date") ?: return@runCatching null), low, high, raw.string("symbol").orEmpty().take(80))
        }.getOrNull()

        // Only unquoted JSON numbers count, so "5" as a string gives null. NaN and infinities are
        // excluded, and both range bounds are inclusive.
        private fun JsonObject.number(key: String, range: ClosedFloatingPointRange<Double>): Double? = (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.doubleOrNull?.takeIf { it.isFinite() && it in range }

        // Only HTTPS links without user info, on the default port and to known hosts are kept.
        private fun safeLink(value: String?, fallback: String): String = runCatching {
            // A null value returns the fallback directly; a malformed URI throws, and getOrDefault
            // turns that into the fallback.
            val uri = URI(value ?: return@safeLink fallback)
            val hosts = setOf("met.no", "www.met.no", "api.met.no", "creativecommons.org")
            // Port −1 means no port was given. Hosts must match exactly, so any other subdomain of
            // met.no falls back.
            if (uri.scheme != "https" || uri.userInfo != null || uri.port !in listOf(-1, 443) || uri.host?.lowercase() !in hosts) fallback else uri.toASCIIString()
        }.getOrDefault(fallback)
    }
}

/**
 * Formats instants as HH:mm in Europe/Moscow time, whatever the device's zone.
 */
val weatherClock = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.of("Europe/Moscow"))

/** Возраст слепка: «12 мин назад», «3 ч назад», «2 дн назад». */
fun weatherAge(updated: Instant, now: Instant): String {
    // A future updated time clamps to 0 minutes. Division truncates, so 150 minutes gives 2 hours
    // and 2,999 minutes gives 2 days.
    val minutes = Duration.between(updated, now).toMinutes().coerceAtLeast(0)
    return when {
        minutes < 60 -> "$minutes мин назад"
        minutes < 24 * 60 -> "${minutes / 60} ч назад"
        else -> "${minutes / (24 * 60)} дн назад"
    }
}

/** Русское склонение дней прогноза: 2 дня, 5 дней, 21 день. */
fun weatherDaysLabel(count: Int): String {
    val word = when {
        // The 11–14 check runs first so that 11 gives дней rather than день. For example, 111
        // gives дней, 21 gives день and 22 gives дня.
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
