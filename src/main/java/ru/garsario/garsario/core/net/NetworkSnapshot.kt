package ru.garsario.garsario.core.net

/** Immutable snapshot of a network path's state. */
data class NetworkSnapshot(
    val pathId: String? = null,
    val present: Boolean? = null,
    val validated: Boolean? = null,
    val captivePortal: Boolean = false,
)
