/*
 * Waits the given delay, then runs peer recovery for that user.
 */
package ru.garsario.garsario.core.calls.engine

import kotlinx.coroutines.delay

suspend fun GroupCallEngine.armWatchdog(delayMs: Long, userId: String) {
    delay(delayMs)
    recoverPeer(userId)
}
