/*
 * Builds one page of search hits and its nextBefore value from JSON, passing one shared now to
 * every hit's parser.
 */
package ru.garsario.garsario.feature.chats.ui.search

import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

data class SearchPage(val items: List<MessageSearchHit>, val nextBefore: String?) {
    companion object {
        fun fromJson(j: JsonObject, now: Instant = Instant.now()): SearchPage {
            // A missing or non-array items field gives an empty list; non-object entries and null
            // hits are skipped.
            val items = (j["items"] as? JsonArray)
                ?.mapNotNull { (it as? JsonObject)?.let { o -> MessageSearchHit.fromJson(o, now) } }
                .orEmpty()
            return SearchPage(items, j.str("nextBefore"))
        }
    }
}
