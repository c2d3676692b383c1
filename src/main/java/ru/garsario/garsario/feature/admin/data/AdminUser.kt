/*
 * Holds one user record for admin screens, parsed from a JSON object by fromJson; fullName and
 * subtitle are recomputed from the fields on each access.
 */
package ru.garsario.garsario.feature.admin.data

import kotlinx.serialization.json.JsonObject
import ru.garsario.garsario.core.util.Names

data class AdminUser(
    val id: String,
    val firstName: String = "",
    val lastName: String = "",
    val middleName: String? = null,
    val maidenName: String? = null,
    val login: String = "",
    val avatarUrl: String? = null,
    val isAdmin: Boolean = false,
    val isActive: Boolean = true,
) {
    val fullName: String get() = Names.composeFullName(lastName, firstName, middleName, maidenName)
    val subtitle: String get() = "@$login" + if (isActive) "" else " · заблокирован"

    companion object {
        /**
         * Throws IllegalStateException when id is absent. Missing names and login become empty,
         * other optional text stays null, and isActive is always taken from the JSON, never the
         * constructor default.
         */
        fun fromJson(j: JsonObject) = AdminUser(
            id = j.text("id") ?: error("человек без id"),
            firstName = j.text("firstName").orEmpty(),
            lastName = j.text("lastName").orEmpty(),
            middleName = j.text("middleName"),
            maidenName = j.text("maidenName"),
            login = j.text("login").orEmpty(),
            avatarUrl = j.text("avatarUrl"),
            isAdmin = j.bool("isAdmin"),
            isActive = j.bool("isActive"),
        )
    }
}
