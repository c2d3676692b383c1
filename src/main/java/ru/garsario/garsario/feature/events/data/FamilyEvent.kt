/*
 * Holds one family event and builds it from a JSON object. Each field is read through the shared
 * section helpers, and the nested family name and participant count are flattened into plain
 * fields.
 */
package ru.garsario.garsario.feature.events.data

import java.time.Instant

import kotlinx.serialization.json.JsonObject

import ru.garsario.garsario.feature.events.common.sectionInstant
import ru.garsario.garsario.feature.events.common.sectionInt
import ru.garsario.garsario.feature.events.common.sectionIsNull
import ru.garsario.garsario.feature.events.common.sectionObject
import ru.garsario.garsario.feature.events.common.sectionString

/** Одно событие семьи. */
data class FamilyEvent(
    val id: String,
    val title: String,
    val description: String? = null,
    val location: String? = null,
    val startsAt: Instant,
    val endsAt: Instant? = null,
    val familyName: String? = null,
    val participantsCount: Int = 0,
    /** Ответ текущего пользователя (ключ Rsvp), если отвечал. */
    val myRsvp: String? = null,
    /** Событие ещё не подтверждено (approvedAt == null). */
    val pendingApproval: Boolean = false,
) {
    /**
     * Holds the JSON factory, so callers build events without the constructor's defaults.
     */
    companion object {
        /**
         * A missing id throws IllegalStateException through error, a missing title becomes an
         * empty string, and a missing startsAt falls back to now. Callers can pass a fixed now for
         * repeatable results. The participant count comes from _count.participants and defaults to
         * 0. pendingApproval takes whatever sectionIsNull reports for approvedAt.
         */
        fun fromJson(j: JsonObject, now: Instant = Instant.now()) = FamilyEvent(
            id = j.sectionString("id") ?: error("мероприятие без id"),
            title = j.sectionString("title") ?: "",
            description = j.sectionString("description"),
            location = j.sectionString("location"),
            startsAt = j.sectionInstant("startsAt") ?: now,
            endsAt = j.sectionInstant("endsAt"),
            familyName = j.sectionObject("family")?.sectionString("name"),
            participantsCount = j.sectionObject("_count")?.sectionInt("participants") ?: 0,
            myRsvp = j.sectionString("myRsvp"),
            pendingApproval = j.sectionIsNull("approvedAt"),
        )
    }
}
