/*
 * Checks a version-1 alias snapshot JSON object and turns it into a revision plus an ordered
 * userId-to-name map. parse checks the schema version, then the revision string, then every entry.
 * It stops on the first bad field through require or error, which throw IllegalArgumentException
 * or IllegalStateException, so it never returns a partial snapshot.
 */
package ru.garsario.garsario.feature.contacts.data

import java.math.BigInteger
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/** Parsed v1 contact alias snapshot: userId → displayName. */
data class ContactAliasSnapshot(val revision: BigInteger, val names: Map<String, String>) {
    companion object {
        private val forbiddenTypes = setOf(Character.CONTROL.toInt(), Character.FORMAT.toInt(), Character.SURROGATE.toInt(), Character.LINE_SEPARATOR.toInt(), Character.PARAGRAPH_SEPARATOR.toInt())
        // ZWNJ/ZWJ are allowed; control, format, surrogate and line/paragraph separators are not.
        private fun safeText(value: String) = value.codePoints().allMatch { it == 0x200C || it == 0x200D || Character.getType(it) !in forbiddenTypes }
        fun parse(json: JsonObject): ContactAliasSnapshot {
            // The version must be a non-string primitive equal to 1, so "1" written as a JSON
            // string is rejected.
            require((json["schemaVersion"] as? JsonPrimitive)?.takeUnless { it.isString }?.intOrNull == 1)
            val revision = json["revision"].string
            // Plain decimal with no leading zeros and at most 19 digits: "007" fails here, while
            // "9223372036854775808" passes and is caught by the Long bound below.
            require(revision.matches(Regex("0|[1-9][0-9]{0,18}")))
            require(BigInteger(revision) <= BigInteger.valueOf(Long.MAX_VALUE))
            val entries = (json["entries"] as? JsonArray)?.takeIfSize(10_000) ?: error("Missing entries")
            val names = LinkedHashMap<String, String>()
            for (entry in entries) {
                val obj = entry as? JsonObject ?: error("Bad entry")
                val userId = obj["userId"].string
                val displayName = obj["displayName"].string
                require(userId.isNotBlank() && userId == userId.trim() && userId.length <= 191 && userId != "heon-system" && safeText(userId))
                require(displayName.isNotBlank() && displayName == displayName.trim() && displayName.codePointCount(0, displayName.length) <= 160 && safeText(displayName))
                // put returns the previous value, so a repeated userId fails; LinkedHashMap keeps
                // entries in array order.
                require(names.put(userId, displayName) == null)
            }
            return ContactAliasSnapshot(BigInteger(revision), names)
        }
        private fun JsonArray.takeIfSize(limit: Int) = also { require(it.size <= limit) }
        private val JsonElement?.string: String
            get() {
                val p = this as? JsonPrimitive
                require(p != null && p.isString)
                return p.content
            }
    }
}
