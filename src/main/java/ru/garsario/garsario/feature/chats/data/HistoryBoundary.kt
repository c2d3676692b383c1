/*
 * Tracks, per owner and chat, whether local message history is known to be complete. It uses three
 * prefs keys per pair: the boundary, a generation counter and a complete flag. preserve() records
 * a boundary, bumps the generation, clears completion and returns a Ticket. complete() marks the
 * chat complete only if that Ticket still matches the stored state. All access locks on prefs, so
 * each check and its write act as one step.
 */
package ru.garsario.garsario.feature.chats.data

import javax.inject.Inject
import javax.inject.Singleton
import ru.garsario.garsario.core.platform.AppDirs
import ru.garsario.garsario.core.platform.KeyValuePrefs

@Singleton
internal class HistoryBoundary(
    private val prefs: KeyValuePrefs,
) {
    @Inject
    constructor() : this(AppDirs.prefs("latest_sync_gaps"))

    /**
     * complete() compares against the stored state through value equality on boundary and
     * generation.
     */
    data class Ticket(val boundary: Long?, val generation: Long) {
        override fun toString(): String = "HistoryBoundaryTicket(redacted)"
    }

    private fun key(owner: String, chat: String) = "$owner:$chat"

    /**
     * Completeness needs the flag set and no stored boundary. preserve() clears the flag, and
     * complete() removes the boundary.
     */
    internal fun isComplete(owner: String, chat: String): Boolean = synchronized(prefs) {
        prefs.getBoolean("complete:${key(owner, chat)}", false) &&
            ticket(owner, chat).boundary == null
    }

    internal fun ticket(owner: String, chat: String): Ticket = synchronized(prefs) {
        val key = key(owner, chat)
        // -1 marks no boundary; any stored negative reads back as null.
        val raw = prefs.getLong(key, -1L)
        Ticket(raw.takeIf { it >= 0L }, prefs.getLong("generation:$key", 0L))
    }

    internal fun preserve(owner: String, chat: String, previousNewest: Long?): Ticket = synchronized(prefs) {
        val key = key(owner, chat)
        val current = ticket(owner, chat)
        // A first preserve without previousNewest stores 0, not null, so the chat stays incomplete
        // until complete() runs.
        val boundary = if (current.boundary == null) {
            previousNewest ?: 0L
        } else {
            // Keep the oldest known boundary; a missing previousNewest does not clear it.
            minOf(current.boundary, previousNewest ?: current.boundary)
        }
        // Fails with IllegalStateException instead of letting the generation wrap to a negative
        // value.
        check(current.generation < Long.MAX_VALUE)
        val saved = prefs.edit()
            .putLong(key, boundary)
            .putLong("generation:$key", current.generation + 1L)
            .putBoolean("complete:$key", false)
            .commit()
        // commit() writes synchronously; a failed write throws instead of returning a ticket that
        // was never stored.
        check(saved)
        // Reads back what was stored. A first preserve with no previousNewest gives boundary 0 and
        // generation 1.
        ticket(owner, chat)
    }

    internal fun complete(owner: String, chat: String, expected: Ticket): Boolean = synchronized(prefs) {
        // A ticket taken before a later preserve differs in generation or boundary, so it returns
        // false.
        if (ticket(owner, chat) != expected) return false
        // Publish completion only while the exact version is current.
        val saved = prefs.edit()
            .remove(key(owner, chat))
            .putBoolean("complete:${key(owner, chat)}", true)
            .commit()
        check(saved)
        true
    }
}
