/*
 * Builds a full event with its participants from a server JSON object and fills in defaults for
 * absent fields. Scalar fields go through the sectionString and sectionInstant helpers. Each
 * participant object is passed to EventParticipantInfo.fromJson.
 */
package ru.garsario.garsario.feature.events.data

import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import ru.garsario.garsario.feature.events.common.sectionInstant
import ru.garsario.garsario.feature.events.common.sectionString

/**
 * Мероприятие целиком с участниками.
 */
data class EventDetails(
    val id: String,
    val title: String,
    val description: String? = null,
    val location: String? = null,
    val startsAt: Instant,
    val endsAt: Instant? = null,
    val familyName: String? = null,
    val creatorName: String,
    val createdAt: Instant? = null,
    val participants: List<EventParticipantInfo> = emptyList(),
) {
    companion object {
        /**
         * The default for now is evaluated on each call, so a missing startsAt becomes the moment
         * of parsing unless the caller fixes it.
         */
        fun fromJson(j: JsonObject, now: Instant = Instant.now()): EventDetails {
            // A missing id throws IllegalStateException, which fails the whole parse instead of
            // producing an event with no identity.
            val id = j.sectionString("id") ?: error("мероприятие без id")
            // Participant entries that are not JSON objects are dropped. A missing or non-array
            // participants field gives an empty list.
            return EventDetails(
                id = id,
                title = j.sectionString("title").orEmpty(),
                description = j.sectionString("description"),
                location = j.sectionString("location"),
                startsAt = j.sectionInstant("startsAt") ?: now,
                endsAt = j.sectionInstant("endsAt"),
                familyName = j.sectionString("familyName"),
                creatorName = j.sectionString("creatorName") ?: "Участник",
                createdAt = j.sectionInstant("createdAt"),
                participants = (j["participants"] as? JsonArray).orEmpty()
                    .mapNotNull { (it as? JsonObject)?.let(EventParticipantInfo::fromJson) },
            )
        }
    }
}
