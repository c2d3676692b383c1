package ru.garsario.garsario.core.calls.engine

import kotlin.math.sqrt

/**
 * One microphone's speaking-level meter.
 */
class VoiceMeter {
    private var energy = 0.0
    private var samples = 0.0
    private var primed = false

    /** The last smoothed level, between 0 and 1. */
    var value: Float = 0f
        private set

    /**
     * Prefers the RMS from cumulative energy and sample counters, and falls back to a direct level
     * when the counters are not numbers.
     */
    fun update(totalEnergy: Any?, totalSamples: Any?, level: Any?): Float {
        val rms = if (totalEnergy is Number && totalSamples is Number) {
            val deltaEnergy = totalEnergy.toDouble() - energy
            val deltaSamples = totalSamples.toDouble() - samples
            energy = totalEnergy.toDouble()
            samples = totalSamples.toDouble()
            // Energies are lifetime counts; the first sample only primes the baseline.
            if (!primed) {
                primed = true
                return value
            }
            // With no new samples, or a counter that went backwards, the level is kept. The
            // baseline has still moved to the new counters.
            if (deltaSamples > 0 && deltaEnergy >= 0) sqrt(deltaEnergy / deltaSamples) else null
        } else {
            (level as? Number)?.toDouble()
        } ?: return value
        value = VoiceLevels.step(value, VoiceLevels.normalize(rms))
        return value
    }

    /** Clears the level and returns the cleared value. */
    fun silence(): Float {
        value = 0f
        return value
    }

    /** Forgets the baseline so the next energy sample primes it again. */
    fun reset() {
        energy = 0.0
        samples = 0.0
        primed = false
        value = 0f
    }
}
