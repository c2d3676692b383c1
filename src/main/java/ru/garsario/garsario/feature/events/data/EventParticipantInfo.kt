/*
 * Maps one participant JSON object to a name and an RSVP key, with the placeholder "Участник" and
 * Rsvp.Going's key as defaults.
 */
package ru.garsario.garsario.feature.events.data

import kotlinx.serialization.json.JsonObject
import ru.garsario.garsario.feature.events.common.sectionString

/** Строка участника на форме мероприятия. */
data class EventParticipantInfo(val name: String, val rsvp: String) {
    companion object {
        fun fromJson(j: JsonObject) = EventParticipantInfo(
            name = j.sectionString("name") ?: "Участник",
            rsvp = j.sectionString("rsvp") ?: Rsvp.Going.key,
        )
    }
}
