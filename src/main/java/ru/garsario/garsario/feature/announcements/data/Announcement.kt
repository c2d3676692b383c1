package ru.garsario.garsario.feature.announcements.data

import java.time.Instant
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import ru.garsario.garsario.core.util.HumanDate

/** Объявление семьи. [approved] = есть approvedAt (или поля нет вовсе). */
data class Announcement(
    val id: String,
    val authorName: String,
    val authorAvatar: String? = null,
    val text: String,
    val createdAt: Instant,
    val approved: Boolean = true,
    /** id автора, если он проходит проверку формата. */
    val authorId: String? = null,
) {
    companion object {
        /**
         * Throws when id is missing or not a JSON string. Missing text or authorName become empty,
         * and a missing or unparsable createdAt becomes now. Only an explicit null approvedAt
         * marks the item unapproved.
         */
        fun fromJson(j: JsonObject, now: Instant = Instant.now()): Announcement = Announcement(
            id = j.str("id") ?: error("объявление без id"),
            authorName = j.str("authorName").orEmpty(),
            authorAvatar = j.str("authorAvatar"),
            // Id is kept only if it matches the allowed charset and length.
            authorId = (j["authorId"] as? JsonPrimitive)
                ?.takeIf { it.isString }?.content?.takeIf { Regex("[A-Za-z0-9_-]{1,191}").matches(it) },
            text = j.str("text").orEmpty(),
            // Parsed through the shared helper; falls back to now.
            createdAt = HumanDate.parseServerDateOr(j["createdAt"], now),
            approved = j["approvedAt"]?.takeUnless { it is JsonNull } != null ||
                !j.containsKey("approvedAt"),
        )
    }
}
