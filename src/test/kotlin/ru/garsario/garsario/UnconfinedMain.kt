/*
 * Supplies a main dispatcher for tests that runs every block at once on the calling thread by
 * delegating to Dispatchers.Unconfined.
 */
package ru.garsario.garsario

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainCoroutineDispatcher

/**
 * Dispatchers.Unconfined as the tests' main dispatcher. A view model made under it keeps it as its
 * Main.immediate, so one that its test leaves running never reads Dispatchers.Main again, which
 * would fail ("used concurrently with setting it") while the next test sets or resets Main.
 */
object UnconfinedMain : MainCoroutineDispatcher() {
    /**
     * Returning this object itself means code that captures Main.immediate holds this dispatcher
     * and not one looked up later.
     */
    override val immediate: MainCoroutineDispatcher get() = this
    override fun isDispatchNeeded(context: CoroutineContext) = Dispatchers.Unconfined.isDispatchNeeded(context)
    override fun dispatch(context: CoroutineContext, block: Runnable) = Dispatchers.Unconfined.dispatch(context, block)
}
