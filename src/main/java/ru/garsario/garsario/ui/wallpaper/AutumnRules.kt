/*
 * Holds the timing constants of the bird scene and the geometry checks used to pick perches and to
 * layer motion.
 */
package ru.garsario.garsario.ui.wallpaper

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

internal object AutumnRules {
    const val IDLE = 12.0
    const val ATTEMPT = 25.0
    const val PROBABILITY = 0.18
    const val FLIGHT = 1.4
    const val PERCH = 4.0
    const val LEAVE = 0.9

    // Годится ли прямоугольник как место посадки: достаточно широк для птицы и целиком внутри видимой области.
    fun candidate(rect: Rect, viewport: Rect, bird: Float): Boolean =
        rect.width >= bird * 2 && rect.height > 0 &&
            rect.top >= viewport.top + bird &&
            rect.bottom <= viewport.bottom &&
            rect.left >= viewport.left &&
            rect.right <= viewport.right

    /**
     * A far-layer offset is scaled to 30%, for example (10, -20) becomes (3, -6).
     */
    fun depth(far: Offset): Offset = far * 0.3f

    /**
     * Adds a margin of 0.1 on top of WallpaperMotion.scale for the same size and density.
     */
    fun overscan(w: Float, h: Float, density: Float): Float =
        WallpaperMotion.scale(w, h, density) + 0.1f
}
