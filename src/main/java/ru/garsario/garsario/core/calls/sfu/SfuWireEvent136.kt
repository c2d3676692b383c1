package ru.garsario.garsario.core.calls.sfu

/**
 * Sealed, so an exhaustive when over Media, ActiveSpeakers and Ack needs no else branch.
 */
sealed interface SfuWireEvent136 {
  val scope: SfuScope136
  val requestId: String?

  data class Media(
    override val scope: SfuScope136,
    override val requestId: String?,
    val event: SfuEvent136,
    val closedCode: SfuClosedCode136? = null,
  ) : SfuWireEvent136

  data class ActiveSpeakers(
    override val scope: SfuScope136,
    override val requestId: String?,
    val userIds: List<String>,
  ) : SfuWireEvent136

  data class Ack(
    override val scope: SfuScope136,
    override val requestId: String?,
  ) : SfuWireEvent136
}
