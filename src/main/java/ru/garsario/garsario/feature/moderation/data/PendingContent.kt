/*
 * Turns one raw moderation JSON object into a display record, taking the title from the field that
 * the content kind names.
 */
package ru.garsario.garsario.feature.moderation.data

import kotlinx.serialization.json.JsonObject

/** Ожидающий модерации контент: тип, заголовок и родительская семья. */
data class PendingContent(
    val id: String,
    val kind: ContentKind,
    val title: String,
    val familyName: String,
) {
    companion object {
        fun fromJson(kind: ContentKind, j: JsonObject): PendingContent {
            // A missing or non-string id throws here, and the repository's runCatching then drops
            // that entry.
            val id = j.str("id") ?: error("запись без id")
            val title = j.str(kind.titleField) ?: kind.fallbackTitle
            val family = j["family"] as? JsonObject
            val familyName = family?.str("name") ?: "Фамилия"
            return PendingContent(id, kind, title, familyName)
        }
    }
}
