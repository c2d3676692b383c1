/*
 * Holds a family tree of persons and relations parsed leniently from JSON, with lookups by id.
 */
package ru.garsario.garsario.feature.tree.formal.data

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

data class FamilyTree(
    val persons: List<TreePerson>,
    val relations: List<TreeRelation>,
) {
    /**
     * Linear scan: a null id gives null, and with duplicate ids the first match wins.
     */
    fun person(id: String?): TreePerson? = id?.let { i -> persons.firstOrNull { it.id == i } }
    fun relation(id: String?): TreeRelation? = id?.let { i -> relations.firstOrNull { it.id == i } }

    companion object {
        /**
         * A missing or non-array field becomes an empty list, and elements that are not objects or
         * whose parsing throws are silently dropped.
         */
        fun fromJson(j: JsonObject): FamilyTree = FamilyTree(
            persons = (j["persons"] as? JsonArray).orEmpty().mapNotNull {
                (it as? JsonObject)?.let { o -> runCatching { TreePerson.fromJson(o) }.getOrNull() }
            },
            relations = (j["relations"] as? JsonArray).orEmpty().mapNotNull {
                (it as? JsonObject)?.let { o -> runCatching { TreeRelation.fromJson(o) }.getOrNull() }
            },
        )
    }
}
