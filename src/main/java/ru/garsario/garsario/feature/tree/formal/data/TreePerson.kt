/*
 * Models one person of the family tree parsed from JSON. Only the id is required. Missing names
 * become empty strings and a missing gender becomes "unspecified". Both dates go through
 * Names.parseBirthDate, and isDeceased is derived from the result.
 */
package ru.garsario.garsario.feature.tree.formal.data

import java.time.LocalDate
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import ru.garsario.garsario.core.util.Names

data class TreePerson(
    val id: String,
    val firstName: String,
    val lastName: String,
    val middleName: String? = null,
    val maidenName: String? = null,
    val gender: String = "unspecified",
    val birthDate: LocalDate? = null,
    val birthYearOnly: Boolean = false,
    val deathDate: LocalDate? = null,
    val avatarUrl: String? = null,
    val bio: String? = null,
    val userId: String? = null,
) {
    /**
     * A blank firstName still keeps the newline, so the text then starts with an empty line.
     */
    val shortName: String get() = "$firstName\n$lastName"   // только имя и фамилия
    /**
     * Depends only on deathDate being non-null, so a person with no recorded death date is treated
     * as living.
     */
    val isDeceased: Boolean get() = deathDate != null

    companion object {
        /**
         * booleanOrNull reads the primitive's content, so a quoted "true" also sets birthYearOnly;
         * non-primitives, unreadable values and missing keys give false.
         */
        fun fromJson(j: JsonObject): TreePerson = TreePerson(
            id = j.str("id") ?: error("персона без id"),
            firstName = j.str("firstName") ?: "",
            lastName = j.str("lastName") ?: "",
            middleName = j.str("middleName"),
            maidenName = j.str("maidenName"),
            gender = j.str("gender") ?: "unspecified",
            birthDate = Names.parseBirthDate(j["birthDate"]),
            birthYearOnly = (j["birthYearOnly"] as? JsonPrimitive)?.booleanOrNull ?: false,
            deathDate = Names.parseBirthDate(j["deathDate"]),
            avatarUrl = j.str("avatarUrl"),
            bio = j.str("bio"),
            userId = j.str("userId"),
        )
    }
}
