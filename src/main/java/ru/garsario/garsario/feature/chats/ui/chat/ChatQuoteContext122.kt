package ru.garsario.garsario.feature.chats.ui.chat

import kotlinx.coroutines.flow.Flow

/**
 * Cited-anchor routing for a chat thread, bundled so the thread's message-list
 * call sites take ONE parameter. [invalidations] signals when this context goes stale;
 * [allowed] decides whether this member may navigate a citation.
 */
internal data class ChatQuoteContext122(
    val resolver: ChatQuoteResolver122,
    val scope: QuoteScope122,
    /** the CURRENT scope at dispatch-read time. */
    val current: () -> QuoteScope122,
    /** may this member navigate a citation in this thread? */
    val allowed: (QuoteScope122, String) -> Boolean,
    val invalidations: Flow<Unit>,
)
