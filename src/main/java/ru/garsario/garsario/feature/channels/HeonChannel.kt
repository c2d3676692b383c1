/*
 * Builds a channel model from a kotlinx JSON object through the companion's parse function.
 * Missing text fields become empty strings. The comment and like flags default to true and the
 * other flags default to false. The member count is read from the nested _count.members object.
 * Weather is parsed from its own nested object together with the channel id. Publishing and
 * ownership are worked out from role every time they are read.
 */
package ru.garsario.garsario.feature.channels

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/** Heon channel: participants count is returned as _count.members. */
data class HeonChannel(
    val id: String,
    val name: String,
    val slug: String,
    val description: String,
    val avatarUrl: String?,
    val subscribed: Boolean,
    val role: String?, // "owner" and "admin" may publish
    val subscribers: Int,
    val commentsEnabled: Boolean,
    val likesEnabled: Boolean,
    val muted: Boolean = false,
    val weather: ChannelWeather? = null,
) {
    /**
     * Only the exact lowercase values "owner" and "admin" allow publishing, so a null or any other
     * role gives false.
     */
    val canPublish: Boolean get() = role == "owner" || role == "admin"

    val owner: Boolean get() = role == "owner"

    companion object {
        /**
         * A missing id makes error() throw an IllegalStateException, which stops the whole parse.
         * An absent or non-integer _count.members gives 0 subscribers.
         */
        fun parse(j: JsonObject): HeonChannel = HeonChannel(
            id = j.string("id") ?: error("Канал без id"),
            name = j.string("name").orEmpty(),
            slug = j.string("slug").orEmpty(),
            description = j.string("description").orEmpty(),
            avatarUrl = j.string("avatarUrl"),
            subscribed = j.bool("subscribed"),
            role = j.string("role"),
            // Participants count is stored in the subscribers field.
            subscribers = ((j["_count"] as? JsonObject)?.get("members")
                as? JsonPrimitive)?.intOrNull ?: 0,
            commentsEnabled = j.bool("commentsEnabled", true),
            likesEnabled = j.bool("likesEnabled", true),
            muted = j.bool("muted"),
            weather = ChannelWeather.parse(
                j["weather"] as? JsonObject,
                j.string("id").orEmpty(),
            ),
        )
    }
}
