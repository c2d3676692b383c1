package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

/** Экран создания события. */
@Serializable
data class CreateEventRoute(
    val initialTitle: String? = null,
)
