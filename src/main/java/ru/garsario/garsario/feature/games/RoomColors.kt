/*
 * Bundles five colors for a room as one value-compared data class.
 */
package ru.garsario.garsario.feature.games

import androidx.compose.ui.graphics.Color

internal data class RoomColors(
    val floor: Color,
    val light: Color,
    val panel: Color,
    val accent: Color,
    val text: Color
)
