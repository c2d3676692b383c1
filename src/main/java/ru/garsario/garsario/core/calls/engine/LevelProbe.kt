/*
 * Turns successive audio-track stats into a speaking signal, preferring deltas of cumulative
 * energy and sample counts and falling back to an instant level; a short quiet streak is needed
 * before it reports silence.
 */
package ru.garsario.garsario.core.calls.engine

import kotlin.math.sqrt

/**
 * Оценивание активности голоса по статистике трека: по приросту суммарной
 * энергии и числа сэмплов либо по мгновенному уровню.
 */
class LevelProbe {
    private var energy = 0.0
    private var samples = 0.0
    private var quiet = 0
    private var primed = false

    /** Семпл состояния: подсветить (`true`), погасить (`false`) или не трогать (`null`). */
    fun update(totalEnergy: Any?, totalSamples: Any?, level: Any?): Boolean? {
        val rms: Double? = when {
            totalEnergy is Number && totalSamples is Number -> {
                val de = totalEnergy.toDouble() - energy
                val ds = totalSamples.toDouble() - samples
                energy = totalEnergy.toDouble()
                samples = totalSamples.toDouble()
                // The first cumulative sample only sets the baselines, since a delta from zero
                // would span the whole track.
                if (!primed) { primed = true; return null }
                // E.g. de=0.01, ds=8 gives sqrt(0.00125)≈0.0354, just above SPEAKING_RMS;
                // shrinking totals give null.
                if (ds > 0 && de >= 0) sqrt(de / ds) else null
            }
            level is Number -> level.toDouble()
            else -> null
        }
        if (rms == null) return null
        return if (rms >= SPEAKING_RMS) {
            quiet = 0
            true
        } else {
            // Capped at 2, so one quiet tick returns null and each later quiet tick returns false.
            if (quiet < QUIET_TICKS_TO_STOP) quiet++
            if (quiet >= QUIET_TICKS_TO_STOP) false else null
        }
    }

    fun reset() {
        energy = 0.0
        samples = 0.0
        quiet = 0
        primed = false
    }

    companion object {
        const val SPEAKING_RMS = 0.035
        const val QUIET_TICKS_TO_STOP = 2
    }
}
