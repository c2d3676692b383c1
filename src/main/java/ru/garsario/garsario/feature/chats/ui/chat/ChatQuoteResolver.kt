/*
 * Looks up a quoted chat message by first trying a local read and, if that misses, asking a fetch
 * to load it before reading again. resolve calls cached before and after the fetch, so only
 * messages passing cached's checks are returned. Callers for the same scope and id share one
 * in-flight fetch through the pending map, and the semaphore allows at most two fetches at once.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import ru.garsario.garsario.feature.chats.data.ChatMessage

@Singleton
class ChatQuoteResolver(
    private val read: suspend (String, String) -> ChatMessage?,
    private val fetch: suspend (String, String, () -> Boolean) -> Boolean
) {
    @Inject
    constructor(gateway: ChatScreenGateway) : this(
        read = { chatId, messageId -> gateway.quoteSource(chatId, messageId) },
        fetch = { chatId, messageId, allowed -> gateway.targetMessage(chatId, messageId, allowed) }
    )

    private data class Key(val scope: QuoteScope, val id: String)
    // One in-flight fetch per key; other callers wait for it.
    private val pending = HashMap<Key, CompletableDeferred<Unit>>()
    private val permits = Semaphore(2)

    /**
     * Returns the read message only if the id is non-blank, the scope is current and allowed both
     * before and after the read, and the message matches id and chat, has a sender, and was
     * created after clearedAt when that is set.
     */
    suspend fun cached(
        scope: QuoteScope,
        id: String,
        current: () -> QuoteScope,
        allowed: (QuoteScope, String) -> Boolean
    ): ChatMessage? = id
        .takeIf { it.isNotBlank() && current() == scope && allowed(scope, it) }
        ?.let { read(scope.chatId, it)?.takeIf { message ->
            message.id == id && message.chatId == scope.chatId && message.senderId.isNotBlank() &&
                scope.clearedAt?.let { message.createdAt > it } != false &&
                current() == scope && allowed(scope, id)
        } }

    suspend fun resolve(
        scope: QuoteScope,
        id: String,
        current: () -> QuoteScope,
        allowed: (QuoteScope, String) -> Boolean
    ): ChatMessage? {
        try {
            cached(scope, id, current, allowed)?.let { m -> return m }
            // Ids starting with "local_" are never fetched and are only served by the cached read.
            if (id.isBlank() || id.startsWith("local_") ||
                current() != scope || !allowed(scope, id)
            ) {
                return null
            }
            val key = Key(scope, id)
            val mine = CompletableDeferred<Unit>()
            val flight = synchronized(pending) {
                // Joins an existing flight for the key; with no flight and 32 already pending,
                // gives null without fetching.
                pending[key] ?: if (pending.size < MaxPending) mine.also { pending[key] = it } else null
            } ?: return null
            // Waiters read again once the owner completes, whether its fetch succeeded or not.
            if (flight != mine) {
                flight.await()
                return cached(scope, id, current, allowed)
            }
            try {
                permits.withPermit {
                    if (cached(scope, id, current, allowed) == null &&
                        current() == scope && allowed(scope, id)
                    ) {
                        fetch(scope.chatId, id) { current() == scope && allowed(scope, id) }
                    }
                }
                return cached(scope, id, current, allowed)
            } finally {
                // The key is removed before completing, so later callers start a new flight
                // instead of awaiting a finished one.
                synchronized(pending) { pending.remove(key) }
                mine.complete(Unit)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            return null
        }
    }

    private companion object { const val MaxPending: Int = 32 }
}
