/*
 * Keeps the pause flag, a generation counter and the kept byte count under the instance lock. A
 * reader takes epoch() before a blocking read, and retain() accepts that chunk only if no pause,
 * resume or reset has happened since.
 */
package ru.garsario.garsario.feature.chats.ui.media.voice

/** Под одним lock пауза и запись не пропускают PCM предыдущей фазы. */
internal class PcmCapture {
    private var generation = 0L
    private var paused = false
    private var count = 0L
    @Synchronized fun reset() { generation++; paused = false; count = 0 }
    @Synchronized fun epoch(): Long = generation
    @Synchronized fun bytes(): Long = count
    @Synchronized fun isPaused(): Boolean = paused
    @Synchronized fun setPaused(value: Boolean) {
        // Only a real change bumps the generation, so repeated setPaused(true) calls do not
        // invalidate anything extra.
        if (paused != value) { paused = value; generation++ }
    }
    /**
     * On rejection, write is never called and the count stays unchanged.
     */
    @Synchronized fun retain(epoch: Long, bytes: Int, write: () -> Unit): Boolean {
        if (paused || epoch != generation || bytes <= 0) return false
        write(); count += bytes; return true
    }
}
