package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import ru.garsario.garsario.feature.chats.data.ChatMessage

/**
 * Flow collector that refreshes the quoted message when it's invalidated.
 * A refresh result is only applied if no newer invalidation arrived meanwhile.
 */
internal class RefreshOnInvalidation(
    private val revision: Ref.LongRef,
    private val state: MutableState<ChatMessage?>,
    private val context: ChatQuoteContext,
    private val scope: QuoteScope,
    private val id: String,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // Bump the revision before reading it, so a refresh still running from an earlier emission
        // sees a mismatch and drops its result.
        revision.element++
        val observed = revision.element
        // Clear the quote first so the invalidated message is not shown while the refresh is
        // pending.
        state.value = null
        val refreshed =
            context.resolver.cached(
                scope,
                id,
                context.current,
                context.allowed,
            )
        if (observed == revision.element) {
            state.value = refreshed
        }
    }
}
