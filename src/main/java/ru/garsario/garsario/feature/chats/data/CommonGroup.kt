/*
 * Holds a read-only group shared by the viewer and a friend, built from a JSON object by fromJson,
 * which rejects entries without an id and fills defaults for the other fields.
 */
package ru.garsario.garsario.feature.chats.data

import kotlinx.serialization.json.JsonObject

/** A "group in common" between the viewer and a friend. Read-only. */
data class CommonGroup(
    val id: String,
    val type: String,
    val title: String,
    val avatarUrl: String? = null,
    val familyId: String? = null,
    val membersCount: Int = 0,
) {
    companion object {
        fun fromJson(j: JsonObject): CommonGroup? {
            // Without an id the whole entry is rejected by returning null; a missing type becomes
            // "group".
            val id = j.str("id") ?: return null
            val type = j.str("type") ?: "group"
            // A missing or blank title becomes "Группа", and a missing membersCount becomes 0.
            return CommonGroup(
                id = id,
                type = type,
                title = j.str("title")?.ifBlank { null } ?: "Группа",
                avatarUrl = j.str("avatarUrl"),
                familyId = j.str("familyId"),
                membersCount = j.long_("membersCount")?.toInt() ?: 0,
            )
        }
    }
}
