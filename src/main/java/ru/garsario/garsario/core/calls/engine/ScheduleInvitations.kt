/*
 * Waits until the deadline, then, if the engine is still active in the same join generation, marks
 * invitations visible as of now, publishes and re-arms.
 */
package ru.garsario.garsario.core.calls.engine

import kotlinx.coroutines.delay

suspend fun GroupCallEngine.scheduleInvitations(deadline: Long, generation: Int) {
    // A deadline already past fires immediately.
    delay((deadline - clock.now()).coerceAtLeast(0))
    // Timers from an earlier join do nothing.
    if (!active || joinGen != generation) return
    invitationTimer = null
    invitations.visible(clock.now())
    publish()
    scheduleInvitations() // re‑arm for any later deadline
}
