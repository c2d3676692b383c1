/*
 * Maps a server JSON object to a feed author, with a display name built from the first and last
 * name.
 */
package ru.garsario.garsario.feature.feed.data

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import ru.garsario.garsario.core.util.DartCompat

/// Автор поста/комментария (лента).
data class PostAuthor(
    val id: String,
    val firstName: String = "",
    val lastName: String = "",
    val avatarUrl: String? = null,
    val login: String? = null,
    val isAdmin: Boolean = false,
) {
    /**
     * With both names empty, the string handed to DartCompat.trim is a single space.
     */
    val name: String get() = DartCompat.trim("$firstName $lastName")

    companion object {
        // Throws when id is absent. isAdmin is true only when the value's content is exactly
        // "true", so a missing or null field gives false.
        fun fromJson(j: JsonObject): PostAuthor = PostAuthor(
            id = str(j, "id") ?: error("автор без id"),
            firstName = str(j, "firstName") ?: "",
            lastName = str(j, "lastName") ?: "",
            avatarUrl = str(j, "avatarUrl"),
            login = str(j, "login"),
            isAdmin = (j["isAdmin"] as? JsonPrimitive)?.content == "true",
        )
    }
}
