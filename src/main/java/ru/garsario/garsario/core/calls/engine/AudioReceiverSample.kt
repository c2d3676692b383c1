/*
 * Captures cumulative receiver audio jitter-buffer and loss counters from one stats report. It
 * also turns two consecutive captures of the same report into one log line. read builds each
 * sample, and difference, called on the older one, keeps only fields whose counters are present
 * and did not go down.
 */
package ru.garsario.garsario.core.calls.engine

import kotlin.math.roundToLong

data class AudioReceiverSample(
    private val reportId: String,
    private val emitted: Double?,
    private val actualDelay: Double?,
    private val targetDelay: Double?,
    private val concealed: Double?,
    private val discarded: Double?,
    private val lost: Double?,
) {
    /**
     * Example: emitted 48000 to 96000 and jitterBufferDelay 100 to 4900 give a delay delta of 4800
     * over 48000 samples, so actualMs=100.
     */
    fun difference(next: AudioReceiverSample): String? {
        // Counters from different reports are not comparable, so no line is produced.
        if (reportId != next.reportId) {
            return null
        }
        val samples = delta(emitted, next.emitted)
        val actual = delayMillis(delta(actualDelay, next.actualDelay), samples)
        val target = delayMillis(delta(targetDelay, next.targetDelay), samples)
        val fields = listOfNotNull(
            actual?.let { "actualMs=$it" },
            target?.let { "targetMs=$it" },
            delta(concealed, next.concealed)?.let { "concealed=${it.roundToLong()}" },
            delta(discarded, next.discarded)?.let { "discarded=${it.roundToLong()}" },
            delta(lost, next.lost)?.let { "lost=${it.roundToLong()}" },
        )
        // Null when every field was dropped, otherwise a line such as "receiver audio actualMs=100
        // lost=3".
        return fields.takeIf { it.isNotEmpty() }?.joinToString(" ", "receiver audio ")
    }

    /**
     * Null when either value is missing or the counter fell, as after a reset, so negative deltas
     * never reach the log.
     */
    private fun delta(a: Double?, b: Double?): Double? =
        if (a == null || b == null || b < a) {
            null
        } else {
            b - a
        }

    /**
     * Averages the summed delay over emitted samples; a zero or missing sample delta gives null
     * instead of a division by zero.
     */
    private fun delayMillis(delay: Double?, samples: Double?): Long? =
        if (delay == null || samples == null || samples <= 0.0) {
            null
        } else {
            (delay * 1_000.0 / samples).takeIf { it.isFinite() }?.roundToLong()
        }

    companion object {
        fun read(reportId: String, values: Map<String, Any?>): AudioReceiverSample =
            AudioReceiverSample(
                reportId = reportId,
                emitted = values.readNumber("jitterBufferEmittedCount"),
                actualDelay = values.readNumber("jitterBufferDelay"),
                targetDelay = values.readNumber("jitterBufferTargetDelay"),
                concealed = values.readNumber("concealedSamples"),
                discarded = values.readNumber("packetsDiscarded"),
                lost = values.readNumber("packetsLost"),
            )

        /**
         * Non-numbers, NaN, infinities and negative values all read as null.
         */
        private fun Map<*, *>.readNumber(key: String): Double? =
            (this[key] as? Number)
                ?.toDouble()
                ?.takeIf { it.isFinite() && it >= 0.0 }
    }
}
