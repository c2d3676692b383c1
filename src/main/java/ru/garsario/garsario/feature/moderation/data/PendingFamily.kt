/*
 * Turns one pending family record from a JSON object into a PendingFamily, building the creator's
 * display name from the nested createdBy object and reading the member count from
 * _count.memberships.
 */
package ru.garsario.garsario.feature.moderation.data

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import ru.garsario.garsario.core.util.Names

data class PendingFamily(
    val id: String,
    val name: String,
    val description: String?,
    val creatorName: String,
    val members: Int,
) {
    companion object {
        fun fromJson(json: JsonObject): PendingFamily {
            // If createdBy is missing or not an object, creator is null, so creatorName becomes
            // empty and then takes the fallback label.
            val creator = json["createdBy"] as? JsonObject
            val creatorName = creator?.let {
                Names.composeFullName(
                    it.str("lastName"),
                    it.str("firstName"),
                    it.str("middleName"),
                    it.str("maidenName"),
                )
            }.orEmpty()
            // Only a missing id throws. members is 0 when _count or memberships is absent or is
            // not an integer, for example 2.5.
            return PendingFamily(
                id = json.str("id") ?: error("фамилия без id"),
                name = json.str("name").orEmpty(),
                description = json.str("description"),
                creatorName = creatorName.ifEmpty { "Пользователь" },
                members = ((json["_count"] as? JsonObject)?.get("memberships") as? JsonPrimitive)?.intOrNull ?: 0,
            )
        }
    }
}
