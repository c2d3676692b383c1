/*
 * Tracks pending conference invitations by user id and turns repeated, delayed or out-of-order
 * invite snapshots into one stable list. Each open identity has an Attempt that holds its
 * InvitedPeer and an absolute elapsed-time deadline. A closed identity keeps a tombstone with its
 * last revision. An invite the user starts locally is fenced in awaitingRevision until a delivery
 * with a newer revision arrives. visible, update and decline first run sweep, which marks overdue
 * attempts as no-answer, keeps them for a short toast period, then moves them to tombstones.
 * Callers pass a monotonic time on every call and use nextDeadline to schedule the next sweep.
 */
package ru.garsario.garsario.core.calls.engine

/**
 * Single-owner invite projector. This pure state machine makes repeated or stale invite snapshots idempotent by
 * explicit invite revision and by tombstones kept for identities whose invitation has closed.
 */
class ConferenceInvitations {
    /**
     * Mutable record for one identity; terminal means the attempt already shows declined or
     * no-answer and only waits for its toast period to end before sweep removes it.
     */
    private data class Attempt(
        var peer: InvitedPeer,
        var deadline: Long,
        var terminal: Boolean = false,
    )

    /**
     * Insertion order gives the order of visible(); replacing an existing entry keeps its place.
     */
    private val attempts = LinkedHashMap<String, Attempt>()
    /**
     * A null value is a tombstone with no known revision; membership, not the value, marks the
     * identity closed.
     */
    private val tombstones = mutableMapOf<String, Long?>()
    /**
     * Fence for invites started by the user: it holds the revision known at that moment, or null
     * if none. While the id is present, update ignores deliveries that are not strictly newer, and
     * decline ignores equal or missing revisions.
     */
    private val awaitingRevision = mutableMapOf<String, Long?>()

    /**
     * Expiry runs first, so the list for now already contains peers that just became no-answer and
     * leaves out those whose toast period is over.
     */
    fun visible(now: Long): List<InvitedPeer> {
        sweep(now)
        return attempts.values.map { it.peer }
    }

    /**
     * With local=true the attempt starts from the user's own action; otherwise the snapshot comes
     * from the server and must pass the fence, tombstone, revision and terminality checks below
     * before it replaces the current attempt.
     */
    fun update(peer: InvitedPeer, nowElapsedMs: Long, local: Boolean = false) {
        sweep(nowElapsedMs)
        val id = peer.id
        val old = attempts[id]
        val rev = peer.inviteRevision
        // The revision to beat is the live attempt's revision or, when there is no attempt, the
        // tombstone's; null when neither has one.
        val floor = old?.peer?.inviteRevision ?: tombstones[id]
        if (local) {
            // The user's own action starts a fresh invite epoch. The last known revision is kept as a floor so that
            // only deliveries with a strictly newer revision can overwrite the local attempt.
            awaitingRevision[id] = floor
            tombstones.remove(id)
            attempts[id] = Attempt(
                peer.copy(declined = false, noAnswer = false, inviteRevision = floor),
                nowElapsedMs + DEFAULT_INVITATION_TIMEOUT_MS,
            )
            return
        }
        if (id in awaitingRevision) {
            val localFloor = awaitingRevision[id]
            // A null fence accepts the next delivery whatever its revision.
            if (localFloor == null || (rev != null && rev > localFloor)) awaitingRevision.remove(id) else return
        }

        // A closed identity is only reopened by a strictly newer revision.
        if (id in tombstones && (rev == null || (floor != null && rev <= floor))) return
        // For a live identity with a known revision, a snapshot with no revision or a lower one is
        // stale; an equal revision passes and refreshes the attempt.
        if (floor != null && (rev == null || rev < floor)) return

        // Compare terminality BEFORE synchronising the revision: a delayed old snapshot must not clear a terminal
        // attempt, while a genuinely newer epoch is allowed to start fresh.
        val newer = rev != null && (floor == null || rev > floor)
        // Example with floor 3: revision 4 is newer and may replace even a declined attempt;
        // revision 3 is not, so a terminal attempt stays as it is.
        if (old?.terminal == true && !newer) return

        tombstones.remove(id)
        val remaining = peer.remainingMs
        // Without an explicit remaining time the default invitation timeout applies.
        val deadline = nowElapsedMs + (remaining ?: DEFAULT_INVITATION_TIMEOUT_MS)
        // A repeat of the same epoch can only shorten the deadline, never extend it; a newer epoch
        // takes the new deadline outright. For example, an old deadline of 40_000, now 10_000 and
        // remainingMs 45_000 give 55_000, so 40_000 stays.
        attempts[id] = Attempt(
            peer,
            if (old != null && !newer) minOf(old.deadline, deadline) else deadline,
        )
        // A zero or negative remaining time makes the new attempt expire right away.
        sweep(nowElapsedMs)
    }

    /**
     * Returns true only when the terminal domain value changed.  A known participant always accepts a strictly newer
     * revision, including a newer one that clears an older user-decline.
     */
    fun decline(id: String, revision: Long?, nowElapsedMs: Long): Boolean {
        // Sweeping first means an attempt whose toast period has ended is already a tombstone here
        // and is handled by the branch below.
        sweep(nowElapsedMs)
        val old = attempts[id] ?: run {
            // It may already be removed.  Keep its newest seen revision so stale invite packets cannot resurrect it.
            val previous = tombstones[id]
            // The tombstone only moves forward: it is written when absent, or when a non-null
            // revision beats a null or lower one. For example, tombstone 5 with revision 4 stays
            // 5.
            if (id !in tombstones || (revision != null && (previous == null || revision > previous))) {
                tombstones[id] = revision
            }
            return false
        }
        val oldRevision = old.peer.inviteRevision
        // While a local invite waits for a delivery, only a strictly newer revision may decline
        // it; an equal or missing revision belongs to the epoch the user replaced.
        if (id in awaitingRevision && oldRevision != null && (revision == null || revision <= oldRevision)) return false
        // Outside the fence an equal or missing revision may still decline; only a strictly older
        // one is dropped.
        if (revision != null && oldRevision != null && revision < oldRevision) return false
        awaitingRevision.remove(id)
        // A strictly newer revision first clears an earlier decline, so the check below passes and
        // the decline is reapplied and reported as a change.
        if (revision != null && (oldRevision == null || revision > oldRevision)) old.peer = old.peer.copy(declined = false, inviteRevision = revision)
        // A second decline for the same epoch reports no change.
        if (old.peer.declined) return false
        old.peer = old.peer.copy(declined = true)
        old.terminal = true
        // The declined peer stays visible for the toast period, then sweep moves it to tombstones.
        old.deadline = nowElapsedMs + TERMINAL_TOAST_MS
        return true
    }

    /**
     * Closes the invitation of an identity that has been accepted, keeping its revision as a tombstone.
     */
    fun accepted(id: String) {
        val old = attempts.remove(id)
        // Without an attempt the tombstone keeps its earlier revision; an id never seen gets a
        // null tombstone, which still closes it.
        tombstones[id] = old?.peer?.inviteRevision ?: tombstones[id]
        awaitingRevision.remove(id)
    }

    /**
     * Earliest deadline over all attempts, terminal or not; null once none remain, so no sweep
     * needs scheduling.
     */
    fun nextDeadline(): Long? = attempts.values.minOfOrNull { it.deadline }

    /** True when this identity has a current, terminal, or conservatively fenced invitation epoch. */
    fun knows(id: String): Boolean = id in attempts || id in tombstones || id in awaitingRevision

    /**
     * Forgets every identity, including closed and fenced ones, so revisions seen before no longer
     * block anything.
     */
    fun clear() {
        attempts.clear(); tombstones.clear(); awaitingRevision.clear()
    }

    /**
     * Expiry happens in two stages within one pass: a live attempt past its deadline becomes a
     * terminal no-answer, and a terminal attempt past its deadline is removed and tombstoned. The
     * explicit iterator allows removal while walking the map.
     */
    private fun sweep(now: Long) {
        val iterator = attempts.entries.iterator()
        while (iterator.hasNext()) {
            val (id, attempt) = iterator.next()
            if (now >= attempt.deadline) {
                if (!attempt.terminal) {
                    attempt.peer = attempt.peer.copy(noAnswer = true)
                    attempt.terminal = true
                    // Added to the old deadline, not to now: a sweep that runs 5 s or more late,
                    // e.g. deadline 45_000 and now 50_000, marks the attempt expired and removes
                    // it in the same pass.
                    attempt.deadline += TERMINAL_TOAST_MS
                }
                if (now >= attempt.deadline) {
                    // Keep the last revision so stale equal/lower revisions cannot reopen this invitation.
                    tombstones[id] = attempt.peer.inviteRevision
                    awaitingRevision.remove(id)
                    iterator.remove()
                }
            }
        }
    }

    private companion object {
        /**
         * Elapsed-time budgets: 45 s for an invite without a server-given remaining time, and 5 s
         * that a declined or unanswered invite stays visible.
         */
        const val DEFAULT_INVITATION_TIMEOUT_MS = 45_000L
        const val TERMINAL_TOAST_MS = 5_000L
    }
}
