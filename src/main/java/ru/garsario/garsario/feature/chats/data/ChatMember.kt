/*
 * Holds one group or channel member for display, with a role string that defaults to member when
 * none is given.
 */
package ru.garsario.garsario.feature.chats.data

/** Участник группы / канала. role: "owner" | "admin" | "member". */
data class ChatMember(
    val id: String,
    val name: String,
    val firstName: String? = null,
    val lastName: String? = null,
    val avatarUrl: String? = null,
    val login: String? = null,
    val role: String = "member",
) {
    /**
     * Only owner and admin count, so member or any unexpected role string gives false.
     */
    val isChatAdmin: Boolean get() = role == "owner" || role == "admin"
}
