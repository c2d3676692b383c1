package ru.garsario.garsario.feature.reads.data

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/** Unread counters of the family sections by key ("events", "announcements", "voting"). */
data class SectionUnread(val counts: Map<String, Int> = emptyMap()) {
    val total: Int get() = counts.values.sum()

    operator fun get(section: String): Int = counts[section] ?: 0

    companion object {
        /** Only non-negative whole numbers count; anything else is left out. */
        fun fromJson(j: JsonObject?): SectionUnread = SectionUnread(
            j.orEmpty().mapNotNull { (key, v) ->
                (v as? JsonPrimitive)?.takeUnless { it.isString }?.intOrNull?.takeIf { it >= 0 }?.let { key to it }
            }.toMap(),
        )
    }
}
