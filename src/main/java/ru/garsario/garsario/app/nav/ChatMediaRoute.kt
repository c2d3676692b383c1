package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

/** Маршрут к медиа чата. */
@Serializable
internal data class ChatMediaRoute(
    val chatId: String,
    val title: String = "",
    val starred: Boolean = false,
)
