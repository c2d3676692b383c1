/*
 * Connects the quote's invalidation stream to a refreshing collector. Each invalidation clears the
 * rendered quote and reloads it. The collector shares its revision counter and state holder with
 * this watcher.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref
import ru.garsario.garsario.feature.chats.data.ChatMessage

/**
 * Keeps a rendered quote in sync with invalidations of the quoted source.
 */
internal class QuoteInvalidationWatcher(
    private val context: ChatQuoteContext,
    private val revision: Ref.LongRef,
    private val state: MutableState<ChatMessage?>,
    private val scope: QuoteScope,
    private val id: String,
) {
    /**
     * Suspends until the invalidations flow completes or the calling coroutine is cancelled.
     */
    suspend fun watch() {
        context.invalidations.collect(
            RefreshOnInvalidation(
                revision = revision,
                state = state,
                context = context,
                scope = scope,
                id = id,
            ),
        )
    }
}
