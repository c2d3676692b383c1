package ru.garsario.garsario.feature.statuses.data

import kotlinx.serialization.json.JsonObject
import ru.garsario.garsario.core.util.Names

/** Автор истории или комментария к ней; пустой id — автор неизвестен. */
data class StatusAuthor(
    val id: String,
    val firstName: String = "",
    val lastName: String = "",
    val middleName: String? = null,
    val maidenName: String? = null,
    val avatarUrl: String? = null,
) {
    val fullName: String get() = Names.composeFullName(lastName, firstName, middleName, maidenName)

    val displayName: String get() = fullName.ifBlank { "Пользователь" }

    companion object {
        fun fromJson(j: JsonObject?): StatusAuthor = StatusAuthor(
            id = j?.text("id").orEmpty(),
            firstName = j?.text("firstName").orEmpty(),
            lastName = j?.text("lastName").orEmpty(),
            middleName = j?.text("middleName"),
            maidenName = j?.text("maidenName"),
            avatarUrl = j?.text("avatarUrl"),
        )
    }
}
