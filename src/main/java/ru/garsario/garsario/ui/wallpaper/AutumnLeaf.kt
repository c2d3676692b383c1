/*
 * Computes where each autumn leaf is and how it is posed from the elapsed seconds alone, so frames
 * are drawn without stored animation state. Depth picks the layer constants. The far layer, depth
 * 0, gets its own motion here, while the nearer layers take their position from AutumnLeaves.
 */
package ru.garsario.garsario.ui.wallpaper

import androidx.compose.ui.geometry.Offset
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/** One leaf of the autumn field; size, speed, parallax and haze depend on its depth layer. */
internal data class AutumnLeaf(val index: Int, val depth: Int) {
    /**
     * seed shifts the sine phases, so leaves with a different index or depth sway and turn
     * differently.
     */
    private val seed = index * 1.713 + depth * 2.317
    /**
     * For example, index 2 at depth 1 gives texture 13.
     */
    val texture = index * 5 + depth * 3
    /**
     * Depth 0 is the far layer: least parallax, strongest haze.
     */
    val parallax = when (depth) { 0 -> 0.2f; 1 -> 0.45f; else -> 1f }
    val haze = when (depth) { 0 -> 0.9f; 1 -> 0.8f; else -> 0.5f }
    /**
     * Far leaves take the near-layer length and shrink it to 60%.
     */
    val length = when (depth) {
        0 -> AutumnLeaves.length(index, true) * 0.6f
        1 -> AutumnLeaves.length(index, true)
        else -> AutumnLeaves.length(index, false)
    }
    /**
     * Far leaves fall 1.45 times slower.
     */
    val duration = AutumnLeaves.duration(index, depth != 2) * if (depth == 0) 1.45 else 1.0

    fun position(seconds: Double, width: Float, height: Float, density: Float): Offset {
        if (depth != 0) {
            return AutumnLeaves.position(index, depth == 1, seconds, width, height, density)
        }
        // Fraction of the fall cycle; the index offset keeps leaves out of step.
        val phase = (seconds / duration + index * 0.271 + 0.43) % 1
        // Golden-ratio step spreads the lanes evenly across the width.
        val lane = (index * 0.61803398875 + 0.38) % 1
        val sway = sin(seconds * 0.11 + seed) + 0.35 * sin(seconds * 0.23 + seed * 2)
        // Lanes span 7% to 93% of the width; sway adds at most 13.5 dp.
        val x = width * (0.07 + 0.86 * lane) + sway * 10 * density
        // Travel starts 4 lengths above the top and ends 4 lengths below the bottom.
        val y = -length * 4 * density + phase * (height + length * 8 * density)
        return Offset(x.toFloat(), y.toFloat())
    }

    fun pose(seconds: Double): AutumnLeafPose {
        // angle advances by 2π over each fall duration.
        val angle = seconds * (2 * PI / duration) + seed
        // front stays between 0.48 and 1, back between 0.65 and 1, and grain within ±0.16.
        return AutumnLeafPose(
            rotation = (seed * 57 + seconds * (3.1 + index % 4) + sin(angle * 1.7) * 24).toFloat(),
            front = (0.48 + 0.52 * abs(cos(angle * 1.31))).toFloat(),
            back = (0.65 + 0.35 * abs(cos(angle * 0.79 + 1.2))).toFloat(),
            grain = (sin(angle * 0.63) * 0.16).toFloat(),
        )
    }
}

/** Per-frame pose of one leaf. */
internal data class AutumnLeafPose(
    val rotation: Float,
    val front: Float,
    val back: Float,
    val grain: Float,
)
