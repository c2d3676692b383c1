/*
 * Turns server JSON objects into contacts and derives display strings from them. fromJson reads
 * every field through str, so a missing or non-string value becomes null or an empty string, and
 * only a missing id throws.
 */
package ru.garsario.garsario.feature.contacts.data

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import ru.garsario.garsario.core.util.Names

/**
 * Контакт, найденный на сервере.
 *
 * [localName] в JSON не приходит; если задан, используется вместо составного полного имени.
 */
data class MatchedContact(
    val id: String,
    val login: String = "",
    val firstName: String = "",
    val lastName: String = "",
    val middleName: String? = null,
    val maidenName: String? = null,
    val avatarUrl: String? = null,
    val phone: String? = null,
    val localName: String? = null,
) {
    /**
     * A non-null localName wins even when empty; otherwise the name parts are joined by
     * Names.composeFullName.
     */
    val fullName: String get() = localName ?: Names.composeFullName(lastName, firstName, middleName, maidenName)
    /**
     * An empty login yields just "@".
     */
    val loginLabel: String get() = "@$login"

    companion object {
        /**
         * error throws IllegalStateException when id is absent or not a string; localName is never
         * set here.
         */
        fun fromJson(j: JsonObject) = MatchedContact(
            id = j.str("id") ?: error("человек без id"),
            login = j.str("login").orEmpty(),
            firstName = j.str("firstName").orEmpty(),
            lastName = j.str("lastName").orEmpty(),
            middleName = j.str("middleName"),
            maidenName = j.str("maidenName"),
            avatarUrl = j.str("avatarUrl"),
            phone = j.str("phone"),
        )
    }
}

/**
 * Only JSON strings give their content; numbers, booleans, JSON null, arrays and objects give
 * null.
 */
private fun JsonObject.str(key: String): String? =
    (get(key) as? JsonPrimitive)?.takeIf { it.isString }?.content
