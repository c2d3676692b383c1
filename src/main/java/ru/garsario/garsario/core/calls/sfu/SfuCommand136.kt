package ru.garsario.garsario.core.calls.sfu

import ru.garsario.garsario.core.calls.engine.RtcCandidate

sealed interface SfuCommand136 {
    data class Publish(val offer: String, val videoSource: SfuVideoSource136) : SfuCommand136
    data class AnswerSubscription(val answer: String, val revision: Long) : SfuCommand136
    /**
     * With both defaults, this command carries no candidate and is not marked completed.
     */
    data class Candidate(
        val role: SfuRole136,
        val candidate: RtcCandidate? = null,
        val completed: Boolean = false,
    ) : SfuCommand136
    data class Subscribe(val tracks: List<SfuSubscription136>) : SfuCommand136
    /**
     * unmuteRevision defaults to null, so omitting it leaves the revision unset.
     */
    data class Source(
        val videoSource: SfuVideoSource136,
        val audioEnabled: Boolean,
        val videoEnabled: Boolean,
        val unmuteRevision: Long? = null,
    ) : SfuCommand136
    data object RestartSubscription : SfuCommand136
    data object Leave : SfuCommand136
}
