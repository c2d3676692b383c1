/*
 * Parses one call-history page from JSON, tolerating missing or malformed fields instead of
 * failing.
 */
package ru.garsario.garsario.feature.calls.log

import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

/** One page of the call history. */
data class CallsLogPage(
    val items: List<CallLogEntry>,
    val nextBefore: String?,
    val missedUnseen: Int?,
) {
    companion object {
        fun fromJson(j: JsonObject, now: Instant = Instant.now()): CallsLogPage {
            // Non-object elements and entries parsed to null are dropped; a missing array gives no
            // items.
            val items = (j["items"] as? JsonArray)
                ?.mapNotNull { (it as? JsonObject)?.let { obj -> CallLogEntry.fromJson(obj, now) } }
                ?: emptyList()
            // An empty cursor counts as absent.
            val nextBefore = j.str("nextBefore")?.takeIf { it.isNotEmpty() }
            // A value such as 3.7 or "3" becomes 3; non-numeric values give null.
            val missedUnseen = (j["missedUnseen"] as? JsonPrimitive)?.doubleOrNull?.toInt()
            return CallsLogPage(items, nextBefore, missedUnseen)
        }
    }
}
