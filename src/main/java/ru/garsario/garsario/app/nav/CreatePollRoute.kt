package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

/** Экран создания голосования. */
@Serializable
data class CreatePollRoute(
    val initialQuestion: String? = null,
)
