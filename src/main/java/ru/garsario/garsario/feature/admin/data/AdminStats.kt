/*
 * Holds the admin dashboard counters parsed from the stats response.
 */
package ru.garsario.garsario.feature.admin.data

import kotlinx.serialization.json.JsonObject

/** Модели админки. Разбираются из [JsonObject] вручную;
 *  недостающий ключ — безопасное значение. */

data class AdminStats(
    val users: Int = 0,
    val families: Int = 0,
    val posts: Int = 0,
    val events: Int = 0,
    val chats: Int = 0,
    val messages: Int = 0,
) {
    companion object {
        /**
         * Each counter reads its same-named key through int(), so an absent or non-numeric key
         * leaves that count at 0.
         */
        fun fromJson(j: JsonObject) = AdminStats(
            users = j.int("users"), families = j.int("families"), posts = j.int("posts"),
            events = j.int("events"), chats = j.int("chats"), messages = j.int("messages"),
        )
    }
}
