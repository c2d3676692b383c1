/*
 * Models the SFU messages SfuMedia reacts to: the publisher's SDP answer, a subscriber offer with
 * its mid bindings and revision, remote ICE candidates per role, and closure.
 */
package ru.garsario.garsario.core.calls.sfu

import ru.garsario.garsario.core.calls.engine.RtcCandidate

sealed interface SfuEvent {
  data class PublisherAnswer(val sdp: String) : SfuEvent
  data class SubscriberOffer(
    val sdp: String,
    val mids: Map<String, SfuTrackBinding>,
    val revision: Long,
  ) : SfuEvent
  /**
   * Both fields have defaults, so an instance may carry no candidate; check completed too.
   */
  data class Candidate(
    val role: SfuRole,
    val candidate: RtcCandidate? = null,
    val completed: Boolean = false,
  ) : SfuEvent
  data object Closed : SfuEvent
}
