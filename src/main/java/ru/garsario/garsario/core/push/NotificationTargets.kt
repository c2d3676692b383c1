/*
 * Process-wide holder of at most one pending notification target, published as a StateFlow. offer
 * replaces it and consume claims it once, both under this object's lock.
 */
package ru.garsario.garsario.core.push

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object NotificationTargets {
    private val _pending = MutableStateFlow<NotificationTargetIntent?>(null)
    val pending: StateFlow<NotificationTargetIntent?> = _pending.asStateFlow()
    /**
     * Counts accepted offers, starting at 1 for the first. consume never resets it.
     */
    private var serial = 0L

    @Synchronized
    fun offer(chat: String, message: String, queuedAt: Long = System.nanoTime(), current: () -> Boolean) {
        // Ids that fail targetHint, or a callback that is already stale, leave the pending value
        // untouched.
        if (targetHint(chat) == null || targetHint(message) == null || !current()) return
        // A newer offer replaces an unconsumed one; serial keeps each offer distinct.
        _pending.value = NotificationTargetIntent(++serial, chat, message, current, queuedAt)
    }

    @Synchronized
    fun consume(intent: NotificationTargetIntent): Boolean {
        // Identity check: a replaced or already consumed intent returns false.
        if (_pending.value !== intent) return false
        // Cleared even when stale, so a stale intent is never retried.
        _pending.value = null
        // Tells the consumer whether to act. A stale intent is removed but returns false.
        return intent.isCurrent()
    }
}
