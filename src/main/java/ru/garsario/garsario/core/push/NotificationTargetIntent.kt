/*
 * A pending jump to a chat message. It carries a serial, the System.nanoTime when it was queued,
 * and a callback that tells whether it still applies.
 */
package ru.garsario.garsario.core.push

data class NotificationTargetIntent(val serial: Long, val chatId: String, val messageId: String, val isCurrent: () -> Boolean, val queuedAt: Long = System.nanoTime()) {
    /**
     * Hides chat and message ids so logging an intent does not leak them.
     */
    override fun toString(): String = "NotificationTargetIntent(redacted)"
}
