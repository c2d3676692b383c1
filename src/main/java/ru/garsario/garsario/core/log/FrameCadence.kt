/*
 * Each frame call records the gap since the previous timestamp, and report sorts the saved gaps
 * into p50, p95, max and a count above 50 ms. Timestamps are nanoseconds, given the division by
 * one million in report. report clears nothing, so repeated reports cover the same samples.
 */
package ru.garsario.garsario.core.log

class FrameCadence {
    private var previous = 0L
    private val intervals = ArrayList<Long>(600)

    fun frame(now: Long) {
        // Zero means no earlier frame. Non-increasing timestamps are skipped, and only the first
        // 600 intervals are kept.
        if (previous != 0L && now > previous && intervals.size < 600) intervals.add(now - previous)
        previous = now
    }

    fun report(): String? {
        if (intervals.isEmpty()) return null
        val sorted = intervals.sorted()
        // Nearest-rank lower index, truncated to ms. With 600 samples, p95 reads index 569.
        fun ms(p: Double): Long = sorted[((sorted.size - 1) * p).toInt()] / 1_000_000
        val over50 = sorted.count { it > 50_000_000L }
        return "frames=${sorted.size} p50ms=${ms(0.5)} p95ms=${ms(0.95)} maxms=${ms(1.0)} over50ms=$over50"
    }
}
