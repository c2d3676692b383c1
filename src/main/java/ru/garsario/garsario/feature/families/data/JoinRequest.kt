/*
 * Parses a join request from JSON and reads applicant details from its raw user object on each
 * getter call, so a request without a user still builds and its applicant fields come back null or
 * empty.
 */
package ru.garsario.garsario.feature.families.data

import kotlinx.serialization.json.JsonObject
import ru.garsario.garsario.core.util.Names

/** Заявка на вступление в семью. */
data class JoinRequest(
    val id: String,
    val status: String,
    val message: String?,
    val user: JsonObject,
) {
    val applicantName: String
        get() = Names.composeFullName(
            lastName = user.s("lastName"),
            firstName = user.s("firstName"),
            middleName = user.s("middleName"),
            maidenName = user.s("maidenName"),
        )

    val applicantLogin: String get() = user.s("login") ?: ""
    val applicantAvatarUrl: String? get() = user.s("avatarUrl")
    val applicantFirstName: String? get() = user.s("firstName")
    val applicantLastName: String? get() = user.s("lastName")

    companion object {
        // Throws IllegalStateException when id is missing or not a string; status defaults to
        // pending.
        fun fromJson(j: JsonObject) = JoinRequest(
            id = checkNotNull(j.s("id")) { "заявка без id" },
            status = j.s("status") ?: "pending",
            message = j.s("message"),
            user = (j["user"] as? JsonObject) ?: JsonObject(emptyMap()),
        )
    }
}
