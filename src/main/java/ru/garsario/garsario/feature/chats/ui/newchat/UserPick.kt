/*
 * Holds a user chosen for a new chat, derives display labels from its optional name fields, and
 * parses one from a JSON object.
 */
package ru.garsario.garsario.feature.chats.ui.newchat

import kotlinx.serialization.json.JsonObject

import ru.garsario.garsario.core.util.Names

data class UserPick(
    val id: String,
    val firstName: String? = null,
    val lastName: String? = null,
    val middleName: String? = null,
    val maidenName: String? = null,
    val login: String? = null,
    val avatarUrl: String? = null,
    val localName: String? = null,
) {
    /**
     * A non-blank localName wins over the composed name parts.
     */
    val fullName: String
        get() = if (!localName.isNullOrBlank()) localName else
            Names.composeFullName(lastName, firstName, middleName, maidenName)
    val loginLabel: String get() = "@${login.orEmpty()}"
    /**
     * Picks the first non-blank of localName, firstName and login, else fullName; with blank
     * localName and firstName and login "ann", the label is "ann".
     */
    val chipLabel: String
        get() = when {
            !localName.isNullOrBlank() -> localName
            !firstName.isNullOrBlank() -> firstName
            !login.isNullOrBlank() -> login
            else -> fullName
        }

    companion object {
        fun fromJson(j: JsonObject): UserPick? {
            // No id means no pick; localName is never read from JSON, so it stays null.
            val id = j.text("id") ?: return null
            return UserPick(
                id = id,
                firstName = j.text("firstName"),
                lastName = j.text("lastName"),
                middleName = j.text("middleName"),
                maidenName = j.text("maidenName"),
                login = j.text("login"),
                avatarUrl = j.text("avatarUrl"),
            )
        }
    }
}
