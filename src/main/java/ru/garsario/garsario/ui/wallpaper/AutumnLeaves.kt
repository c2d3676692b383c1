/*
 * Computes falling-leaf sizes, periods and positions only from a leaf index, a distant flag and
 * elapsed time, so no state is kept per leaf. position combines duration, length and amplitude
 * into a screen point for each frame.
 */
package ru.garsario.garsario.ui.wallpaper

import androidx.compose.ui.geometry.Offset

import kotlin.math.PI
import kotlin.math.sin

import ru.garsario.garsario.core.theme.AutumnWallpaperSettings

internal object AutumnLeaves {
    /**
     * Index 5 near gives (18+3)*1.5 = 31.5, and distant gives 31.5*0.7 = 22.05.
     */
    fun length(index: Int, distant: Boolean): Float =
        (18f + (index % 4) * 3f) * 1.5f * if (distant) 0.7f else 1f

    fun duration(index: Int, distant: Boolean): Double =
        (28.0 + (index % 4) * 7.3) * if (distant) 1.6 else 1.0

    fun amplitude(index: Int, distant: Boolean): Float =
        (20f + (index % 3) * 4f) * if (distant) 0.45f else 1f

    fun haze(settings: AutumnWallpaperSettings, distant: Boolean): Float =
        settings.lighteningAlpha * if (distant) 0.8f else 0.5f

    fun position(
        index: Int,
        distant: Boolean,
        seconds: Double,
        width: Float,
        height: Float,
        density: Float,
    ): Offset {
        // Adding 13 for distant leaves keeps them off the lane and phase of the near leaf with the
        // same index.
        val seed = index + if (distant) 13 else 0
        val period = duration(index, distant)
        // The result is in [0,1) for non-negative seconds, and the seed shift staggers the leaves
        // along the cycle.
        val progress = ((seconds / period + seed * 0.271 + 0.13) % 1.0).toFloat()
        val leaf = length(index, distant) * density
        // The lane maps into 7% to 93% of the width.
        val lane = ((seed * 0.61803398875 + 0.12) % 1.0).toFloat()
        val sway = (sin(progress * 2 * PI + seed * 1.7) + sin(progress * 4 * PI + seed * 0.8) * 0.3).toFloat()
        val x = width * (0.07f + lane * 0.86f) + sway * amplitude(index, distant) * density
        // A leaf starts 4 lengths above the top and ends 4 below the bottom, so it enters and
        // leaves off-screen.
        val y = -leaf * 4f + progress * (height + leaf * 8f)
        return Offset(x, y)
    }
}
