/*
 * Caches contact cards read for attachment previews, keyed by the attachment's url, name, mime and
 * size, and ties every stored card to one owner object that callers pass in. Each get and each
 * clear runs under one mutex, so the owner swap, the lookup, the read and the store count as one
 * step per call. get throws CancellationException whenever the caller's current() reports false,
 * and clear empties the cache only for the owner that filled it.
 */
package ru.garsario.garsario.feature.chats.ui.media.view

import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.feature.chats.data.ContactCard

/** LRU-кэш карточек контактов для превью; сбрасывается при смене владельца сессии. */
internal class ContactPreviewCache {

    /**
     * This is the whole key, so two attachments with the same url but a different name, mime or
     * size get separate cards.
     */
    private data class Rendition(
        val url: String,
        val name: String?,
        val mime: String?,
        val size: Long?,
    )

    private val mutex = Mutex()
    /**
     * Access order plus the size check makes this an LRU: adding a 257th entry evicts the least
     * recently read one.
     */
    private val entries: LinkedHashMap<Rendition, ContactCard> =
        object : LinkedHashMap<Rendition, ContactCard>(32, 0.75f, true) {
            override fun removeEldestEntry(
                eldest: MutableMap.MutableEntry<Rendition, ContactCard>?,
            ): Boolean = size > 256
        }
    /**
     * Null before the first get and again after a matching clear. It is compared by equals with
     * each caller's captured value.
     */
    private var owner: Any? = null

    suspend fun get(
        att: Attachment,
        captured: Any,
        current: () -> Boolean,
        read: suspend () -> ContactCard?,
    ): ContactCard? = mutex.withLock {
        checkOwner(current)
        // Any change of owner discards every card cached for the previous one.
        if (owner != captured) {
            entries.clear()
            owner = captured
        }
        val key = Rendition(att.url, att.name, att.mime, att.size)
        entries[key]?.let { return@withLock it }
        // read() runs under the lock, so concurrent gets wait. Owner is rechecked after it so a
        // card for a replaced session is never stored.
        return@withLock read()?.also {
            checkOwner(current)
            entries[key] = it
        }
    }

    suspend fun clear(captured: Any) {
        mutex.withLock {
            // Clears only if the caller's owner is still current, so an old session cannot wipe a
            // newer one.
            if (owner == captured) {
                entries.clear()
                owner = null
            }
        }
    }

    /**
     * Both calls in get go through here, so the throw happens before the lookup and again after a
     * read.
     */
    private fun checkOwner(current: () -> Boolean) {
        if (!current()) throw CancellationException("Contact preview session changed")
    }
}
