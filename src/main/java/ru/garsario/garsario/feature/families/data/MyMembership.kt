/*
 * Unlike Membership, parsing never fails: a missing id becomes an empty string, role defaults to
 * user and status to pending.
 */
package ru.garsario.garsario.feature.families.data

import kotlinx.serialization.json.JsonObject

/** Моё членство в текущей семье. */
data class MyMembership(
    val id: String,
    val role: String,
    val status: String,
) {
    companion object {
        fun fromJson(j: JsonObject) = MyMembership(
            id = j.s("id") ?: "",
            role = j.s("role") ?: "user",
            status = j.s("status") ?: "pending",
        )
    }
}
