/*
 * Queues an end-of-gathering marker for one role behind any pending candidates, then flushes; this
 * shares the 128-entry limit used by onIceCandidate.
 */
package ru.garsario.garsario.core.calls.sfu

internal suspend fun SfuMedia.onIceGatheringState(role: SfuRole) {
    // Bounds the queue of pending local candidates.
    check(localCandidates.size < 128)
    // The end of gathering is queued as a completed marker behind earlier candidates.
    localCandidates.addLast(SfuCommand.Candidate(role, completed = true))
    flushLocalCandidates()
}
