package ru.garsario.garsario.feature.calls.screen

import androidx.compose.ui.geometry.Offset

/**
 * Data class: two geometries with equal fields, petals included, compare equal.
 */
data class CallWheelGeometry(
    val center: Offset,
    val diameter: Float,
    val petals: List<Offset>,
    val compact: Boolean,
)
