/*
 * Models one family and builds it from a server JsonObject, deriving moderation flags from its
 * status string.
 */
package ru.garsario.garsario.feature.families.data

import kotlinx.serialization.json.JsonObject

data class Family(
    val id: String,
    val name: String,
    val slug: String,
    val description: String? = null,
    val avatarUrl: String? = null,
    val membersCount: Int = 0,
    val status: String? = null,
) {
    /**
     * Both are exact, case-sensitive matches, so a null or any other status leaves both flags
     * false.
     */
    val isAwaitingApproval get() = status == "pending"
    val isRejected get() = status == "rejected"

    companion object {
        /**
         * A null id fails with IllegalStateException, while a null name or slug becomes an empty
         * string.
         */
        fun fromJson(j: JsonObject) = Family(
            id = j.s("id") ?: error("фамилия без id"),
            name = j.s("name").orEmpty(),
            slug = j.s("slug").orEmpty(),
            description = j.s("description"),
            avatarUrl = j.s("avatarUrl"),
            membersCount = j.count("memberships"),
            status = j.s("status"),
        )
    }
}
