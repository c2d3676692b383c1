/*
 * Wraps caller-supplied functions that report whether a cleanup is still current and that run an
 * action, returning the function's Boolean result.
 */
package ru.garsario.garsario.feature.auth.data

import java.util.concurrent.CancellationException

class SessionCleanup(
    private val current: () -> Boolean,
    private val mutation: (() -> Unit) -> Boolean,
) {
    fun isCurrent(): Boolean = current()
    fun mutate(action: () -> Unit): Boolean = mutation(action)
    fun checkCurrent() {
        // Stops stale cleanup work by throwing CancellationException as soon as the session is no
        // longer current.
        if (!isCurrent()) throw CancellationException("Session cleanup changed")
    }

    override fun toString(): String = "SessionCleanup(redacted)"
}
