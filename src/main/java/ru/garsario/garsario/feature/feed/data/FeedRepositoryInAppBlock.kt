/*
 * Holds a suspending block and runs it in the caller's coroutine when invoked, returning its
 * result.
 */
package ru.garsario.garsario.feature.feed.data

import kotlinx.coroutines.CoroutineScope

internal class FeedRepositoryInAppBlock<T>(private val block: suspend () -> T) {
    suspend operator fun invoke(scope: CoroutineScope): T {
        return block()
    }
}
