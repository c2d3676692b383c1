/*
 * Gives every wire message a scope and a nullable request id shared by all variants; the variants
 * differ only in payload, from a media event with an optional close code to speaker ids or nothing
 * at all.
 */
package ru.garsario.garsario.core.calls.sfu

/**
 * Sealed, so an exhaustive when over Media, ActiveSpeakers and Ack needs no else branch.
 */
sealed interface SfuWireEvent {
  val scope: SfuScope
  val requestId: String?

  data class Media(
    override val scope: SfuScope,
    override val requestId: String?,
    val event: SfuEvent,
    val closedCode: SfuClosedCode? = null,
  ) : SfuWireEvent

  data class ActiveSpeakers(
    override val scope: SfuScope,
    override val requestId: String?,
    val userIds: List<String>,
  ) : SfuWireEvent

  data class Ack(
    override val scope: SfuScope,
    override val requestId: String?,
  ) : SfuWireEvent
}
