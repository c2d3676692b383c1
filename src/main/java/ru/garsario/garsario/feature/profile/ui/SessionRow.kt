/*
 * Turns one server session JSON object into a display row. The user agent becomes the title, and
 * the IP plus the formatted creation date become the subtitle.
 */
package ru.garsario.garsario.feature.profile.ui

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import ru.garsario.garsario.core.util.HumanDate
import ru.garsario.garsario.core.util.RuFormats

/** Строка сессии: название устройства (User-Agent), подпись "IP · дата". */
data class SessionRow(val title: String, val subtitle: String) {
    companion object {
        fun fromJson(j: JsonObject): SessionRow {
            // A missing, non-primitive, null or blank userAgent gives null here, so the title
            // falls back to "Устройство".
            val ua = (j["userAgent"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
            val ip = (j["ip"] as? JsonPrimitive)?.contentOrNull
            val createdAt = HumanDate.parseServerDate(j["createdAt"])
            // listOfNotNull drops absent parts, so an IP alone gives just the IP with no
            // separator, and neither part gives an empty subtitle.
            val sub = listOfNotNull(ip, createdAt?.let { RuFormats.sessionCreated(it) })
                .joinToString(" · ")
            return SessionRow(ua ?: "Устройство", sub)
        }
    }
}
