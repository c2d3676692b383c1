/*
 * Parses presence JSON into an online flag with a timestamp and checks whether a stamp is still
 * fresh.
 */
package ru.garsario.garsario.feature.chats.data

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

internal data class PresenceStamp(val online: Boolean, val at: Long) {
    companion object {
        fun parse(json: JsonObject, at: Long): PresenceStamp {
            // A flag counts only when its value reads as true; a missing or non-primitive value
            // counts as false.
            fun flag(name: String) = (json[name] as? JsonPrimitive)?.booleanOrNull == true
            return PresenceStamp(
                online = flag("online") && !flag("hidden") &&
                    !flag("blockedByMe") && !flag("blockedByPeer") && !flag("blocked"),
                at = at
            )
        }
    }

    /**
     * For at = 100000, now 134999 is current; now 135000 and now 99999 are not.
     */
    fun current(now: Long) = now >= at && now - at < 35_000L
}
