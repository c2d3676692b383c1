/*
 * Parses a typed link between two person ids from JSON; unlike the person and request parsers,
 * every field is mandatory.
 */
package ru.garsario.garsario.feature.tree.formal.data

import kotlinx.serialization.json.JsonObject

data class TreeRelation(
    val id: String,
    val type: String,
    val fromId: String,
    val toId: String,
) {
    companion object {
        /**
         * Any missing or non-string field throws IllegalStateException.
         */
        fun fromJson(j: JsonObject): TreeRelation = TreeRelation(
            id = j.str("id") ?: error("связь без id"),
            type = j.str("type") ?: error("связь без типа"),
            fromId = j.str("fromId") ?: error("связь без fromId"),
            toId = j.str("toId") ?: error("связь без toId"),
        )
    }
}
