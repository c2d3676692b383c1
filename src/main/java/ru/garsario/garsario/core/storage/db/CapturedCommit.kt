/*
 * Pairs a TokenStorage with an epoch and a currency check that defaults to true; the companion's
 * ThreadLocal keeps one such commit per thread.
 */
package ru.garsario.garsario.core.storage.db

import androidx.compose.runtime.internal.StabilityInferred
import ru.garsario.garsario.core.api.TokenStorage

@StabilityInferred(parameters = 0)
internal class CapturedCommit(
    val tokens: TokenStorage,
    val epoch: Long,
    val isCurrent: () -> Boolean = { true },
) {
    companion object {
        /** Commit captured on the calling thread, if any. */
        val current = ThreadLocal<CapturedCommit?>()
    }
}
