package ru.garsario.garsario.core.calls.sound

import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sin

/**
 * Accumulates 16-bit mono samples at 44100 Hz and renders them to little-endian PCM bytes.
 */
internal class PcmBuilder {
    private val samples = ArrayList<Short>() // ArrayList<Short>, not ShortArray: the buffer grows

    /**
     * Truncates toward zero: frames(150) = 6615, frames(8) = 352, frames(5) = 220.
     */
    private fun frames(ms: Int): Int = (44100 * ms / 1000.0).toInt()

    fun silence(ms: Int) {
        repeat(frames(ms)) { samples += 0 }
    }

    fun tone(
        freq: Double,
        ms: Int,
        volume: Double,
    ) {
        val n = frames(ms)
        val edge = frames(8).coerceAtLeast(1) // 8 ms ramps at the ends: the tone does not click
        repeat(n) { i ->
            // min(...) rather than multiplying the ramps: if the edge ramps ever meet in the
            // middle (a short note with a long ramp), the fade-out must not snap back to 1.
            val env = minOf(1.0, minOf(i.toDouble() / edge, (n - i).toDouble() / edge))
            // The phase counts from i = 0 for each tone, so every tone starts at zero amplitude
            // and joins the previous one without a jump.
            val v = sin(2.0 * PI * freq * i / 44100.0) * volume * env
            // With volume and env at most 1, |v| ≤ 1 and v × 0x7FFF fits in a Short; a larger
            // volume would wrap around in toShort.
            samples += (v * 0x7FFF).toInt().toShort()
        }
    }

    /** A bell: fundamental + first overtone, hard attack, fast exponential decay. */
    fun bell(
        freq: Double,
        ms: Int,
        volume: Double,
    ) {
        val n = frames(ms)
        val attack = frames(5).coerceAtLeast(1)
        repeat(n) { i ->
            val t = i / 44100.0
            val env = minOf(1.0, i.toDouble() / attack) * exp(-t * 9.0) * minOf(1.0, (n - i).toDouble() / attack)
            // Dividing by 1.35 keeps the fundamental plus the 0.35 overtone within ±1 before
            // volume is applied.
            val v = (sin(2.0 * PI * freq * t) + 0.35 * sin(2.0 * PI * (2.0 * freq) * t)) / 1.35 * volume * env
            samples += (v * 0x7FFF).toInt().toShort()
        }
    }

    fun bytes(): ByteArray {
        val out = ByteArray(samples.size * 2)
        samples.forEachIndexed { i, s ->
            out[2 * i] = (s.toInt() and 0xFF).toByte() // little-endian
            // shr is arithmetic, so the mask keeps only the high byte; for example -1 becomes FF
            // FF.
            out[2 * i + 1] = (s.toInt() shr 8 and 0xFF).toByte()
        }
        return out
    }

}
