/*
 * Snaps any speed other than 1.5 or 2.0 to 1.0 and cycles 1.0, 1.5, 2.0. It clamps fractions to
 * 0..1, with non-finite values becoming 0, and maps elapsed time at a speed onto a source position
 * clamped to the duration.
 */
package ru.garsario.garsario.feature.chats.ui.media.voice

internal object VoicePlaybackRules {
    fun speed(value: Double): Double = when (value) {
        1.5 -> 1.5
        2.0 -> 2.0
        else -> 1.0
    }

    fun nextSpeed(value: Double): Double = when (speed(value)) {
        1.0 -> 1.5
        1.5 -> 2.0
        else -> 1.0
    }

    fun fraction(value: Double): Double =
        if (value.isFinite()) value.coerceIn(0.0, 1.0) else 0.0

    fun sourcePosition(offset: Long, elapsed: Long, speed: Double, duration: Long): Long =
        (offset + (elapsed * speed).toLong()).coerceIn(0L, duration.coerceAtLeast(0L))
}
