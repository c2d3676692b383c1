/*
 * Serializable values naming a chat, its title, an optional peer and a calling flag.
 */
package ru.garsario.garsario.feature.games

import kotlinx.serialization.Serializable

@Serializable
data class ChatGamesRoute(
    val chatId: String,
    val title: String,
    val peerId: String?,
    val canCall: Boolean
)
