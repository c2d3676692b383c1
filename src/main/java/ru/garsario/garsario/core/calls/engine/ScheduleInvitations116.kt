package ru.garsario.garsario.core.calls.engine

import kotlinx.coroutines.delay

suspend fun GroupCallEngine.scheduleInvitations116(deadline: Long, generation: Int) {
    // A deadline already past fires immediately.
    delay((deadline - clock.now()).coerceAtLeast(0))
    // Timers from an earlier join do nothing.
    if (!active || joinGen != generation) return
    invitationTimer116 = null
    invitations116.visible(clock.now())
    publish()
    scheduleInvitations116() // re‑arm for any later deadline
}
