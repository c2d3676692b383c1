/*
 * Serializable route; by default it means a one-to-one chat with no user preset.
 */
package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

@Serializable
data class NewChatRoute(
    val isGroup: Boolean = false,
    val withUserId: String? = null,
)
