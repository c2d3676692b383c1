package ru.garsario.garsario.feature.calls.effects

/**
 * Один тайл галереи эффектов. [path] может отсутствовать.
 */
internal data class EffectTile(
    val id: String,
    val title: String,
    val category: String,
    val path: String? = null,
)
