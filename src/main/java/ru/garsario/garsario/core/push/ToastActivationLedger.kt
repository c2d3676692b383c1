/*
 * Issues one-time activation urls for desktop notices: register prunes stale tickets, caps the map
 * and stores a random url, and consume spends a ticket, returning its notice only while it is
 * fresh and owned.
 */
package ru.garsario.garsario.core.push

import java.util.UUID

/**
 * Monotonic milliseconds, unaffected by wall-clock changes.
 */
class ToastActivationLedger(private val now: () -> Long = { System.nanoTime() / 1_000_000 }) {
    private data class Ticket(val notice: DesktopNotice, val at: Long)
    private val tickets = LinkedHashMap<String, Ticket>()
    @Synchronized fun register(notice: DesktopNotice): String {
        val current = now()
        /**
         * Also drops tickets with a negative age.
         */
        tickets.entries.removeAll { current - it.value.at !in 0 until TTL }
        /**
         * Evicts in insertion order (oldest first), so at most 128 tickets remain after insert.
         */
        while (tickets.size >= 128) tickets.remove(tickets.keys.first())
        val url = "heon://notification/${UUID.randomUUID()}"
        tickets[url] = Ticket(notice, current)
        return url
    }
    @Synchronized fun consume(url: String, owned: (DesktopNotice) -> Boolean): DesktopNotice? {
        if (!ToastActivation.valid(url)) return null
        // The ticket is removed before the age and owner checks, so a url works once even when
        // rejected.
        val ticket = tickets.remove(url) ?: return null
        // Age is measured from registration: a ticket registered at 1,000 ms and consumed at
        // 301,000 ms has age 300,000, which is outside 0 until TTL, so the result is null.
        return ticket.notice.takeIf { now() - ticket.at in 0 until TTL && owned(it) }
    }
    // 300,000 ms is five minutes.
    private companion object { const val TTL = 300_000L }
}
