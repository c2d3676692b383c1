/*
 * Keeps recent message ids and the last chime time, both guarded by the instance lock.
 */
package ru.garsario.garsario.core.sound

/**
 * Whether an incoming message may chime: only a fresh one, once per message id, and no sooner than
 * [MIN_GAP_MS] after the last chime, so a burst of arrivals plays one tone. [nowMs] is monotonic.
 */
class MessageSoundGate {
    private val seen = LinkedHashSet<String>()
    private var lastChime: Long? = null

    @Synchronized
    fun accept(messageId: String?, fresh: Boolean, nowMs: Long): Boolean {
        if (messageId.isNullOrBlank() || !fresh || !seen.add(messageId)) return false
        // Only the 512 most recent ids are kept, so a much older id may chime again.
        if (seen.size > 512) seen.remove(seen.first())
        // The id is recorded before the gap check: with chimes asked at 10,000 then 11,000 ms, the
        // second stays silent, and stays silent on a repeat while remembered.
        if (lastChime?.let { nowMs - it < MIN_GAP_MS } == true) return false
        lastChime = nowMs
        return true
    }

    private companion object { const val MIN_GAP_MS = 1_500L }
}
