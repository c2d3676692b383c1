/*
 * Turns a strength setting into a looping drift offset and a zoom that hides the edges the drift
 * would expose.
 */
package ru.garsario.garsario.ui.wallpaper

import androidx.compose.ui.geometry.Offset
import kotlin.math.PI
import kotlin.math.min
import kotlin.math.sin

object WallpaperMotion {
    const val DEFAULT = 60
    const val MAX_DP = 24f
    const val PERIOD_SECONDS = 40.0

    /**
     * A legacy flag of false forces 0, a null saved value falls back to DEFAULT, and any other
     * value is clamped to 0..100.
     */
    fun strength(saved: Int?, legacyEnabled: Boolean?) =
        if (legacyEnabled == false) 0 else saved?.coerceIn(0, 100) ?: DEFAULT

    /**
     * The offset traces a figure eight every 40 s, because y runs twice as fast as x. For example,
     * strength 50 gives an amplitude of 12, so at 10 s the offset is (12, 0).
     */
    fun offset(seconds: Double, strength: Int): Offset {
        val phase = 2 * PI * seconds / PERIOD_SECONDS
        val amp = MAX_DP * strength.coerceIn(0, 100) / 100f
        return Offset((sin(phase) * amp).toFloat(), (sin(phase * 2) * amp).toFloat())
    }

    fun scale(width: Float, height: Float, density: Float): Float {
        val margin = MAX_DP * density + 2f
        return 1f + 2f * margin / min(width, height).coerceAtLeast(1f)
    }
}
