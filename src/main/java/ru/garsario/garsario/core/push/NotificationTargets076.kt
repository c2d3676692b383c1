package ru.garsario.garsario.core.push

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object NotificationTargets076 {
    private val _pending = MutableStateFlow<NotificationTargetIntent076?>(null)
    val pending: StateFlow<NotificationTargetIntent076?> = _pending.asStateFlow()
    private var serial = 0L

    @Synchronized
    fun offer(chat: String, message: String, queuedAt: Long = System.nanoTime(), current: () -> Boolean) {
        if (targetHint076(chat) == null || targetHint076(message) == null || !current()) return
        // A newer offer replaces an unconsumed one; serial keeps each offer distinct.
        _pending.value = NotificationTargetIntent076(++serial, chat, message, current, queuedAt)
    }

    @Synchronized
    fun consume(intent: NotificationTargetIntent076): Boolean {
        // Identity check: a replaced or already consumed intent returns false.
        if (_pending.value !== intent) return false
        // Cleared even when stale, so a stale intent is never retried.
        _pending.value = null
        return intent.isCurrent()
    }
}
