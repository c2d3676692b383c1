package ru.garsario.garsario.core.calls.engine

import kotlin.math.log10
import kotlin.math.roundToInt

/**
 * The shared normalization and smoothing for speaking indicators.
 */
object VoiceLevels {
    /**
     * Normalized on a dB scale: FLOOR_RMS is -40 dB and maps to 0, CEIL_RMS is about -10.5 dB and
     * maps to 1. For example, rms 0.1 (-20 dB) gives 20 / 29.5, about 0.68.
     */
    const val FLOOR_RMS = 0.01
    const val CEIL_RMS = 0.3
    /**
     * Each step closes 70% of the gap when rising and 35% when falling.
     */
    const val ATTACK = 0.7f
    const val RELEASE = 0.35f

    // A meter visibly steps through these, so every rendered state is one of them.
    const val STEP = 0.05f

    /** Loudness as a clamped fraction of the displayable range, where 1 is at `CEIL_RMS` and up. */
    fun normalize(rms: Double): Float =
        if (rms.isNaN() || rms <= FLOOR_RMS) 0f
        else if (rms >= CEIL_RMS) 1f
        else ((20 * log10(rms) - 20 * log10(FLOOR_RMS)) /
            (20 * log10(CEIL_RMS) - 20 * log10(FLOOR_RMS))).toFloat().coerceIn(0f, 1f)

    /**
     * One step of rise-fast/fall-slow smoothing, striding between displayed buckets.
     */
    fun step(prev: Float, target: Float): Float {
        if (target > prev) return quantize(prev + (target - prev) * ATTACK)
        // For prev 0.6 and target 0.55, the pull gives 0.5825, which rounds back to 0.6.
        val pulled = quantize(prev + (target - prev) * RELEASE)
        // RELEASE can round back to `prev` for a small step; then fall by at least one bucket
        // (or straight to the target) so the indicator does not freeze.
        if (pulled < prev) return pulled
        return quantize(maxOf(prev - STEP, quantize(target)).coerceAtLeast(0f))
    }

    fun quantize(v: Float) = ((v.coerceIn(0f, 1f) / STEP).roundToInt() * STEP)
        .coerceIn(0f, 1f)
}
