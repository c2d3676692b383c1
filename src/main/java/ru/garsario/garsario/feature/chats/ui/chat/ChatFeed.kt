package ru.garsario.garsario.feature.chats.ui.chat

import java.time.Instant
import java.time.ZoneId

import ru.garsario.garsario.core.util.HumanDate
import ru.garsario.garsario.feature.auth.data.UserModel
import ru.garsario.garsario.feature.chats.data.ChatMessage
import ru.garsario.garsario.feature.chats.data.ChatReadState
import ru.garsario.garsario.feature.chats.data.SendStatus

/**
 * Turns the raw newest-first `messages` list into the rendered feed rows, plus the
 * pure selection helpers that work on the same list.
 */
object ChatFeed {

    /**
     * Rows come out newest-first: each message, then its day header after the oldest message of
     * that day, then the loader at the oldest end. Tallies are computed only while selecting.
     */
    fun buildRows(
        newestFirst: List<ChatMessage>,
        myId: String?,
        readState: ChatReadState?,
        selected: Set<String>,
        moreBeyond: Boolean,
        loadingOlder: Boolean,
        now: Instant,
        zone: ZoneId,
    ): List<ChatRow> {
        // Extra capacity for day headers and the loader; it is only a sizing hint.
        val rows = ArrayList<ChatRow>(newestFirst.size + 16)
        val selecting = selected.isNotEmpty()
        val byDay = if (selecting) daySelectionStats(newestFirst, selected, zone) else emptyMap()
        lastMineId(newestFirst, myId)
        val paginationTopDay = oldestServerAt(newestFirst)?.let { dayKey(it, zone) }
        // A day gets a second header when its messages are not contiguous in the list. The running
        // count gives each header a distinct index, starting at 0.
        val occurrences = HashMap<Int, Int>()

        for (i in newestFirst.indices) {
            val m = newestFirst[i]
            val key = dayKey(m.createdAt, zone)
            val mine = myId != null && m.senderId == myId
            val delivery = if (mine) deliveryOf(m, readState) else null
            val selectable = canSelect(m)
            // Index i-1 is newer and i+1 is older. At either end the neighbour is null, which
            // starts or ends a series.
            val newer = newestFirst.getOrNull(i - 1)
            val older = newestFirst.getOrNull(i + 1)

            rows += ChatRow.Message(
                m,
                mine,
                delivery,
                mine && delivery == Delivery.Failed,
                key,
                selectable,
                selectable && m.id in selected,
                older == null || !sameSeries(m, older, zone),
                newer == null || !sameSeries(m, newer, zone),
            )

            // The day header follows the oldest message of its day (rows are newest-first).
            if (older == null || dayKey(older.createdAt, zone) != key) {
                val n = occurrences[key] ?: 0
                occurrences[key] = n + 1
                // The pagination flag marks the day of the oldest server message while selecting
                // with more history unloaded, because its tally may miss older messages.
                rows += ChatRow.Day(
                    key,
                    m.createdAt,
                    HumanDate.daySeparatorLabel(m.createdAt, now, zone),
                    checkOf(byDay[key]),
                    selecting && moreBeyond && paginationTopDay == key,
                    n,
                )
            }
        }
        if (loadingOlder) rows += ChatRow.Loader
        return rows
    }

    /** Row index for [messageId], or -1 when it is not in [rows]. */
    fun indexOfMessage(rows: List<ChatRow>, messageId: String): Int =
        rows.indexOfFirst { it is ChatRow.Message && it.message.id == messageId }

    /**
     * The Day header for the message at [topmostIndex]: walk towards higher indices
     * (older rows) to the header of that message's day. Null when the row there is
     * not a message or no such header follows.
     */
    fun stickyDayFor(rows: List<ChatRow>, topmostIndex: Int): ChatRow.Day? {
        val top = rows.getOrNull(topmostIndex) as? ChatRow.Message ?: return null
        for (i in (topmostIndex + 1) until rows.size) {
            val r = rows[i]
            if (r is ChatRow.Day && r.dayKey == top.dayKey) return r
        }
        return null
    }

    // ============================================================ selection planning
    // Pure: they take the current selection, the visible messages and a day, and
    // return the NEXT selection.

    /** Messages the user can pick: everything but local ones. */
    fun canSelect(m: ChatMessage): Boolean = !m.isLocal

    /** Who may delete [m]: any call line, own messages, admins. */
    fun canDelete(m: ChatMessage, me: UserModel?): Boolean =
        m.type == TYPE_CALL || me != null && m.senderId == me.id || me?.isAdmin == true

    fun dayKey(at: Instant, zone: ZoneId): Int = HumanDate.dayKey(at, zone)

    /**
     * Series continuity: both messages written by the same user, neither is a call
     * line, and both fall on the same calendar day. Without the day check, messages
     * from one sender on two different days would render as one series.
     */
    fun sameSeries(a: ChatMessage, b: ChatMessage, zone: ZoneId): Boolean {
        // A message with an empty sender never joins a series, even next to another empty-sender
        // message.
        if (a.senderId.isEmpty() || a.senderId != b.senderId) return false
        if (a.type == TYPE_CALL || b.type == TYPE_CALL) return false
        return dayKey(a.createdAt, zone) == dayKey(b.createdAt, zone)
    }

    /** Vertical rhythm between rows: tight inside a series, airy between. */
    fun gapAboveDp(row: ChatRow.Message): Int =
        if (row.seriesStart) GAP_BETWEEN_SERIES_DP else GAP_IN_SERIES_DP

    fun toggle(selected: Set<String>, m: ChatMessage): Set<String> {
        // Unselectable messages leave the selection untouched.
        if (!canSelect(m)) return selected
        return if (m.id in selected) selected - m.id else selected + m.id
    }

    /** Select/clear every SELECTABLE loaded message of [dayKey]. */
    fun setDay(
        selected: Set<String>,
        newestFirst: List<ChatMessage>,
        dayKey: Int,
        select: Boolean,
        zone: ZoneId,
    ): Set<String> {
        val ids = daySelectable(newestFirst, dayKey, zone).map { it.id }
        // Only loaded messages change; older unloaded messages of the same day are not added.
        return if (select) selected + ids else selected - ids.toSet()
    }

    /** Drop ids whose messages are no longer in the list. Returns [selected] itself
     *  when nothing was pruned. */
    fun prune(selected: Set<String>, newestFirst: List<ChatMessage>): Set<String> {
        if (selected.isEmpty()) return selected
        val alive = newestFirst.mapTo(HashSet()) { it.id }
        val next = selected.filterTo(HashSet()) { it in alive }
        // Filtering only removes, so equal size means nothing was pruned; returning the original
        // keeps its identity.
        return if (next.size == selected.size) selected else next
    }

    /** The selected messages, oldest-first. */
    fun selectedChronological(
        newestFirst: List<ChatMessage>,
        selected: Set<String>,
    ): List<ChatMessage> = newestFirst.filter { it.id in selected }.asReversed()

    // ============================================================ day tri-state

    fun daySelectionStats(
        messages: List<ChatMessage>,
        selected: Set<String>,
        zone: ZoneId,
    ): Map<Int, DayTally> {
        // Local messages are skipped, so a day with only local messages has no tally and reads as
        // None.
        val out = HashMap<Int, DayTally>()
        messages.forEach { m ->
            if (!canSelect(m)) return@forEach
            val key = dayKey(m.createdAt, zone)
            val sel = if (m.id in selected) 1 else 0
            val cur = out[key]
            out[key] = if (cur == null) DayTally(1, sel) else DayTally(cur.total + 1, cur.picked + sel)
        }
        return out
    }

    /**
     * Example: 3 of 5 picked is Some, 5 of 5 is All, and 0 picked or no tally is None.
     */
    fun checkOf(tally: DayTally?): DayCheck = when {
        tally == null || tally.picked == 0 -> DayCheck.None
        tally.picked == tally.total -> DayCheck.All
        else -> DayCheck.Some
    }

    /** `createdAt` of the oldest non-local message. */
    fun oldestServerAt(newestFirst: List<ChatMessage>): Instant? =
        newestFirst.lastOrNull { !it.isLocal }?.createdAt

    /** True when [dayKey] may still have older, unloaded messages above it. */
    fun dayPartlyLoaded(
        dayKey: Int,
        moreBeyond: Boolean,
        newestFirst: List<ChatMessage>,
        zone: ZoneId,
    ): Boolean {
        // Without more history nothing can be missing, and an empty or local-only list has no
        // server tail.
        if (!moreBeyond) return false
        val tail = oldestServerAt(newestFirst) ?: return false
        return dayKey(tail, zone) == dayKey
    }

    fun daySelectable(
        newestFirst: List<ChatMessage>,
        dayKey: Int,
        zone: ZoneId,
    ): List<ChatMessage> = newestFirst.filter { canSelect(it) && dayKey(it.createdAt, zone) == dayKey }

    // ============================================================ my messages

    /** Id of my newest message, or null when there is none. */
    fun lastMineId(newestFirst: List<ChatMessage>, myId: String?): String? {
        if (myId == null) return null
        return newestFirst.firstOrNull { it.senderId == myId }?.id
    }

    // ============================================================ delivery

    fun deliveryOf(m: ChatMessage, readState: ChatReadState?): Delivery = when {
        // Read wins over delivered. The bounds are inclusive: a message created exactly at readAt
        // counts as read. Failed pending messages show Failed; other pending ones show Sending.
        m.isPending -> if (m.status == SendStatus.Failed) Delivery.Failed else Delivery.Sending
        readState?.readAt != null && !m.createdAt.isAfter(readState.readAt) -> Delivery.Read
        readState?.deliveredAt != null && !m.createdAt.isAfter(readState.deliveredAt) -> Delivery.Delivered
        else -> Delivery.Sent
    }

    const val TYPE_CALL = "call"

    const val GAP_BETWEEN_SERIES_DP = 8
    const val GAP_IN_SERIES_DP = 2
}
