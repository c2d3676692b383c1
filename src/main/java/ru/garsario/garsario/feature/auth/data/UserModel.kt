/*
 * Holds a user profile decoded from JSON by kotlinx.serialization, with derived views for the
 * display name and the settings object.
 */
package ru.garsario.garsario.feature.auth.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import ru.garsario.garsario.core.util.Names

/**
 * Only id is required, so a payload that omits other fields still decodes and those fields take
 * their defaults.
 */
@Serializable
data class UserModel(
    val id: String,
    val login: String = "",
    val phone: String = "",
    val firstName: String = "",
    val lastName: String = "",
    val middleName: String? = null,
    val secondName: String? = null,
    val maidenName: String? = null,
    val avatarUrl: String? = null,
    val bio: String? = null,
    val birthDate: String? = null,
    val birthYearOnly: Boolean = false,
    val gender: String = "unspecified",
    val maritalStatus: String = "unspecified",
    val isAdmin: Boolean = false,
    val themeId: String? = null,
    val settings: JsonElement? = null,
    val termsAcceptedVersion: String? = null
) {
    /**
     * Recomputed on each read, and not serialized because it has no backing field.
     */
    val fullName: String
        get() = Names.composeFullName(lastName, firstName, middleName, maidenName)

    /**
     * A settings value that is an array, a primitive or JsonNull gives null here, just as a
     * missing one does.
     */
    val settingsObject: JsonObject?
        get() = settings as? JsonObject
}
