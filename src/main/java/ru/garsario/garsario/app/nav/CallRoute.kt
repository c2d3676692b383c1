package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

/**
 * Звонок. direct=true — прямой звонок.
 */
@Serializable data class CallRoute(
    val roomId: String,
    val title: String,
    val video: Boolean,
    val incoming: Boolean,
    val direct: Boolean = false,
)
