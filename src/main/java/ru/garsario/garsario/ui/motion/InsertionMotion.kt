/*
 * Tracks list key changes and returns, for 300 ms after a change, the keys newly inserted above
 * the old top.
 */
package ru.garsario.garsario.ui.motion

// Marks keys that appeared above the previous first key as fresh for 300 ms.
class InsertionMotion {
    private var previous: List<String> = emptyList()
    private var fresh: Set<String> = emptySet()
    private var until: Long = 0L

    fun update(keys: List<String>, loading: Boolean, now: Long): Set<String> {
        if (keys != previous) {
            val oldTop = previous.firstOrNull()
            val at = oldTop?.let { keys.indexOf(it) } ?: -1
            // For example, previous [a, b] and keys [x, y, a, b] give at = 2, so the result is {x,
            // y}.
            fresh = if (!loading && at in 1..8) keys.take(at).filterNot { it in previous }.toSet() else emptySet()
            previous = keys.toList()
            until = now + 300
        }
        return if (!loading && now < until) fresh else emptySet()
    }
}
