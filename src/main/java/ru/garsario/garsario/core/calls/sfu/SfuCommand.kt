/*
 * Models the requests SfuMedia sends over its socket: a publisher offer, a subscriber answer
 * tagged with the offer's revision, ICE candidates per peer role, the wanted track list, a source
 * update, a subscription restart and leave. Each request goes out with its own request id.
 */
package ru.garsario.garsario.core.calls.sfu

import ru.garsario.garsario.core.calls.engine.RtcCandidate

sealed interface SfuCommand {
    data class Publish(val offer: String, val videoSource: SfuVideoSource) : SfuCommand
    data class AnswerSubscription(val answer: String, val revision: Long) : SfuCommand
    /**
     * With both defaults, this command carries no candidate and is not marked completed.
     */
    data class Candidate(
        val role: SfuRole,
        val candidate: RtcCandidate? = null,
        val completed: Boolean = false,
    ) : SfuCommand
    data class Subscribe(val tracks: List<SfuSubscription>) : SfuCommand
    /**
     * unmuteRevision defaults to null, so omitting it leaves the revision unset.
     */
    data class Source(
        val videoSource: SfuVideoSource,
        val audioEnabled: Boolean,
        val videoEnabled: Boolean,
        val unmuteRevision: Long? = null,
    ) : SfuCommand
    data object RestartSubscription : SfuCommand
    data object Leave : SfuCommand
}
