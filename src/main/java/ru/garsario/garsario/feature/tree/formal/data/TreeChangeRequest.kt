/*
 * Holds a tree change request read from JSON, keeping payload and author as raw objects and
 * building the author's display name only when asked.
 */
package ru.garsario.garsario.feature.tree.formal.data

import kotlinx.serialization.json.JsonObject
import ru.garsario.garsario.core.util.Names

data class TreeChangeRequest(
    val id: String,
    val kind: String?,
    val status: String,
    val payload: JsonObject,
    val author: JsonObject,
    val familyId: String?,
) {
    /**
     * Each name part is null unless the author object holds it as a JSON string.
     */
    fun getAuthorName(): String = Names.composeFullName(
        author.str("lastName"),
        author.str("firstName"),
        author.str("middleName"),
        author.str("maidenName"),
    )

    companion object {
        // Only a missing id throws; status defaults to "pending", and a missing or non-object
        // payload or author becomes an empty object.
        fun fromJson(j: JsonObject): TreeChangeRequest = TreeChangeRequest(
            id = j.str("id") ?: error("заявка без id"),
            kind = j.str("kind"),
            status = j.str("status") ?: "pending",
            payload = j["payload"] as? JsonObject ?: JsonObject(emptyMap()),
            author = j["author"] as? JsonObject ?: JsonObject(emptyMap()),
            familyId = j.str("familyId"),
        )
    }
}
