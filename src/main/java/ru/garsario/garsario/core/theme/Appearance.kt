/*
 * Holds the theme mode and a dark-mode time window, decides whether dark colours apply, and
 * round-trips through a JSON object with string fields "mode", "from" and "to". fromJson rejects a
 * missing object or an unknown mode, but falls back to the 21:00–07:00 defaults for unreadable
 * times, so a stored value with broken times still keeps its mode.
 */
package ru.garsario.garsario.core.theme

import java.time.LocalTime
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** Тема приложения + расписание dark-режима, сериализуемые в JSON. */
data class Appearance(
    val mode: ThemeMode = ThemeMode.System,
    val from: LocalTime = DEFAULT_FROM,
    val to: LocalTime = DEFAULT_TO,
) {
    fun isDark(systemDark: Boolean, now: LocalTime): Boolean = when (mode) {
        ThemeMode.System -> systemDark
        ThemeMode.Light -> false
        ThemeMode.Dark -> true
        // In Schedule mode only the clock and the from/to window decide the result, and systemDark
        // is ignored.
        ThemeMode.Schedule -> DarkSchedule.isDark(now, from, to)
    }

    fun toJson(): JsonObject = JsonObject(
        mapOf(
            "mode" to JsonPrimitive(mode.key),
            "from" to JsonPrimitive(formatTime(from)),
            "to" to JsonPrimitive(formatTime(to)),
        ),
    )

    companion object {
        val DEFAULT_FROM: LocalTime = LocalTime.of(21, 0)
        val DEFAULT_TO: LocalTime = LocalTime.of(7, 0)

        /** `null`, если объекта нет или ключ режима неверный; неверное время — значения по умолчанию. */
        fun fromJson(j: JsonObject?): Appearance? {
            if (j == null) return null
            val mode = ThemeMode.fromKey((j["mode"] as? JsonPrimitive)?.contentOrNull) ?: return null
            val from = parseTime((j["from"] as? JsonPrimitive)?.contentOrNull) ?: DEFAULT_FROM
            val to = parseTime((j["to"] as? JsonPrimitive)?.contentOrNull) ?: DEFAULT_TO
            return Appearance(mode, from, to)
        }

        fun parseTime(s: String?): LocalTime? {
            if (s == null) return null
            val parts = s.trim().split(':')
            if (parts.size != 2) return null
            val h = parts[0].toIntOrNull() ?: return null
            val m = parts[1].toIntOrNull() ?: return null
            // Only "H:M" with optional surrounding spaces passes: " 9:05 " gives 09:05, while
            // "24:00" or "7:00:00" gives null.
            if (h !in 0..23 || m !in 0..59) return null
            return LocalTime.of(h, m)
        }

        // Seconds are dropped and fields are zero-padded, so 7:05 becomes "07:05", which parseTime
        // reads back unchanged.
        fun formatTime(t: LocalTime): String = "%02d:%02d".format(t.hour, t.minute)
    }
}
