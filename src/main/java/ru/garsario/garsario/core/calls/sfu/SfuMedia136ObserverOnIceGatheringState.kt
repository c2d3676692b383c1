package ru.garsario.garsario.core.calls.sfu

internal suspend fun SfuMedia136.onIceGatheringState(role: SfuRole136) {
    // Bounds the queue of pending local candidates.
    check(localCandidates.size < 128)
    // The end of gathering is queued as a completed marker behind earlier candidates.
    localCandidates.addLast(SfuCommand136.Candidate(role, completed = true))
    flushLocalCandidates()
}
