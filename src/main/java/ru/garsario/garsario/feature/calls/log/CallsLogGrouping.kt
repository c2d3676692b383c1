package ru.garsario.garsario.feature.calls.log

import java.time.ZoneId

/**
 * Group the calls history for display: consecutive compatible calls are merged into one
 * [CallLogGroup].
 *
 * Calls are compatible when they share chat, chat type, peer, system key, video flag, direction,
 * result and missed flag, fall on the same local day in [zone], and (for incoming non-direct
 * calls) come from the same caller.
 */
fun groupCallsHistory(
    entries: List<CallLogEntry>,
    zone: ZoneId = ZoneId.systemDefault(),
): List<CallLogGroup> {
    // Only neighbouring entries merge, so input order is kept and equal calls split by another
    // stay in separate groups; empty input gives no groups.
    val groups = ArrayList<CallLogGroup>()
    val run = ArrayList<CallLogEntry>()
    fun flush() {
        if (run.isNotEmpty()) {
            // Copied because the buffer is cleared and reused for the next run.
            groups += CallLogGroup(run.toList())
            run.clear()
        }
    }
    for (e in entries) {
        if (run.isNotEmpty() && !compatible(zone, run.last(), e)) flush()
        run += e
    }
    // Emits the trailing run, which no incompatible entry closed.
    flush()
    return groups
}

/**
 * Callers match by id; when both ids are null, the names must match instead.
 */
private fun compatible(zone: ZoneId, a: CallLogEntry, b: CallLogEntry): Boolean =
    a.chatId == b.chatId &&
        a.chatType == b.chatType &&
        a.peerId == b.peerId &&
        a.systemKey == b.systemKey &&
        a.video == b.video &&
        a.outgoing == b.outgoing &&
        a.result == b.result &&
        a.missed == b.missed &&
        // Incoming group/channel rows only merge when they come from the same caller.
        (
            a.isDirect ||
                a.outgoing ||
                a.callerId == b.callerId &&
                (a.callerId != null || a.callerName == b.callerName)
        ) &&
        a.createdAt.atZone(zone).toLocalDate() == b.createdAt.atZone(zone).toLocalDate()
