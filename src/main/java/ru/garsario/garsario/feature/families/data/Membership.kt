/*
 * Parses the user's membership and its family from JSON, and derives role and status flags by
 * plain string comparison. Parsing throws when the id or the family object is missing; role
 * defaults to user and status to pending.
 */
package ru.garsario.garsario.feature.families.data

import kotlinx.serialization.json.JsonObject

/** Моя заявка/членство в семье. */
data class Membership(
    val id: String,
    val role: String,
    val status: String,
    val family: Family,
) {
    val isModerator get() = role == "moderator"
    val isApproved get() = status == "approved"
    val isPending get() = status == "pending"
    val isRejected get() = status == "rejected"

    /** Открывать семью можно только при утверждённом членстве. */
    val canOpen get() = isApproved

    companion object {
        fun fromJson(j: JsonObject) = Membership(
            id = checkNotNull(j.s("id")) { "членство без id" },
            role = j.s("role") ?: "user",
            status = j.s("status") ?: "pending",
            family = Family.fromJson(checkNotNull(j["family"] as? JsonObject) { "членство без семьи" }),
        )
    }
}
