/*
 * Holds a chat's identity and display details as a kotlinx-serializable value; only chatId must be
 * supplied, and every other field has a default.
 */
package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

@Serializable
data class ChatInfoRoute(
    val chatId: String,
    val title: String = "",
    val peerId: String? = null,
    val type: String = "group",
    val systemKey: String? = null,
    val avatarUrl: String? = null,
    val familyId: String? = null,
    val isSelf: Boolean = false,
)
