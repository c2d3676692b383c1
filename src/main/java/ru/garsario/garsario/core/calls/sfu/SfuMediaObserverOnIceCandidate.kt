/*
 * Appends each local ICE candidate to the localCandidates queue, tagged with its peer role and
 * kept in arrival order, then calls flushLocalCandidates at once.
 */
package ru.garsario.garsario.core.calls.sfu

import ru.garsario.garsario.core.calls.engine.RtcCandidate

/**
 * Throws IllegalStateException once 128 candidates are pending, and nothing is queued.
 */
internal suspend fun SfuMedia.onIceCandidate(role: SfuRole, candidate: RtcCandidate) {
    // Bounds the queue of pending local candidates.
    check(localCandidates.size < 128)
    localCandidates.addLast(SfuCommand.Candidate(role, candidate))
    flushLocalCandidates()
}
