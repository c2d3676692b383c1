package ru.garsario.garsario.core.calls.sfu

import ru.garsario.garsario.core.calls.engine.RtcCandidate

sealed interface SfuEvent136 {
  data class PublisherAnswer(val sdp: String) : SfuEvent136
  data class SubscriberOffer(
    val sdp: String,
    val mids: Map<String, SfuTrackBinding136>,
    val revision: Long,
  ) : SfuEvent136
  /**
   * Both fields have defaults, so an instance may carry no candidate; check completed too.
   */
  data class Candidate(
    val role: SfuRole136,
    val candidate: RtcCandidate? = null,
    val completed: Boolean = false,
  ) : SfuEvent136
  data object Closed : SfuEvent136
}
