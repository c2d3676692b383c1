/*
 * Models one blocked person parsed from JSON, and replaces a missing or blank name with a
 * placeholder.
 */
package ru.garsario.garsario.feature.chats.ui.blocked

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Один заблокированный человек. */
data class BlockedUser(val userId: String, val name: String, val avatarUrl: String?) {
    companion object {
        fun fromJson(j: JsonObject): BlockedUser? {
            fun s(k: String): String? = (j[k] as? JsonPrimitive)?.takeIf { it.isString }?.content
            // Prefers userId over id; if neither is present as a JSON string, the whole entry is
            // rejected as null.
            val id = s("userId") ?: s("id") ?: return null
            return BlockedUser(id, s("name")?.takeIf { it.isNotBlank() } ?: "Без имени", s("avatarUrl"))
        }
    }
}
