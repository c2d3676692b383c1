package ru.garsario.garsario.ui.wallpaper

import androidx.compose.ui.geometry.Rect

/**
 * A bird that, after a stretch of inactivity, may land on the first candidate rectangle, stays
 * for a while and leaves again; any interruption sends it away early.
 */
class AutumnBird {
    enum class Phase { None, Arriving, Perched, Leaving }

    var phase: Phase = Phase.None
        private set
    var anchor: Rect? = null
        private set
    var changed = 0.0
        private set
    var activity = 0.0
        private set
    var attempt = 0.0
        private set

    /** Records user activity and sends an arriving or perched bird away. */
    fun interrupt(now: Double) {
        activity = now
        if (phase == Phase.Arriving || phase == Phase.Perched) {
            phase = Phase.Leaving
            changed = now
        }
    }

    fun tick(now: Double, candidates: List<Rect>, chance: Double) {
        when (phase) {
            // Needs 12 s idle and 25 s since the last try; a failed roll still resets attempt.
            Phase.None -> if (now - activity >= 12.0 && now - attempt >= 25.0) {
                attempt = now
                // The bird lands when chance is below 0.18, and only on the first candidate.
                if (chance < 0.18 && candidates.isNotEmpty()) {
                    anchor = candidates.first()
                    phase = Phase.Arriving
                    changed = now
                }
            }
            Phase.Arriving -> if (now - changed >= 1.4) { phase = Phase.Perched; changed = now }
            Phase.Perched -> if (now - changed >= 4.0) { phase = Phase.Leaving; changed = now }
            // Setting attempt on leaving enforces the 25 s gap before the next landing.
            Phase.Leaving -> if (now - changed >= 0.9) {
                phase = Phase.None; anchor = null; changed = now; attempt = now
            }
        }
    }
}
