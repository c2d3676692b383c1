/*
 * Sends call join and SFU command messages over the realtime socket for a single join attempt.
 * capture creates an instance only when it is enabled and a live call sender is available, and it
 * fixes the attempt id at that point. join then adds the SFU flags to the join payload. command
 * serialises requests through SfuWire, but only for scopes belonging to the same attempt. Both
 * methods return whatever the captured sender returns and pass the current callback through
 * unchanged.
 */
package ru.garsario.garsario.core.calls.sfu

import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import ru.garsario.garsario.core.realtime.SocketService

/** Stamps join and SFU command payloads with a fixed join attempt id and sends them through the captured sender. */
class SfuSocket private constructor(
  val attemptId: String,
  private val send: (String, JsonObject, () -> Boolean) -> Boolean,
) {
  fun join(
    event: String,
    legacyPayload: JsonObject,
    requireSfu: Boolean = false,
    current: () -> Boolean,
  ): Boolean {
    // Any other event throws IllegalArgumentException.
    require(event == "call:join" || event == "call:join-selected")
    // A preset attempt id must already equal this one.
    require(legacyPayload["clientJoinAttemptId"].let { it == null || it == JsonPrimitive(attemptId) })
    // Right-hand entries win, so these keys override legacy values.
    var payload = legacyPayload + mapOf(
      "sfu136" to JsonPrimitive(1),
      "clientJoinAttemptId" to JsonPrimitive(attemptId),
    )
    // Marks the join as requiring the SFU path.
    if (requireSfu) payload = payload + ("requireSFU136" to JsonPrimitive(true))
    // The sfu136 and clientJoinAttemptId keys are always written. A preset clientJoinAttemptId
    // that matched is therefore rewritten with the same value. requireSFU136 appears only when
    // requested.
    return send(event, JsonObject(payload), current)
  }

  fun command(scope: SfuScope, command: SfuCommand, requestId: String, current: () -> Boolean): Boolean {
    // Commands are accepted only for this join attempt's scope.
    require(scope.clientJoinAttemptId == attemptId)
    // The caller's requestId is stamped unchanged. request throws SfuWireException before send
    // runs if that id is not a UUID string or if the command breaks a limit.
    return send("call:sfu136", SfuWire.request(scope, command, requestId), current)
  }

  companion object {
    fun capture(socket: SocketService, enabled: Boolean = false, attemptId: String? = null): SfuSocket? {
      // Null when disabled or when no live call sender is captured.
      if (!enabled) return null
      val stamped = attemptId ?: UUID.randomUUID().toString()
      // Generated or supplied, the id must pass sfuUuid.
      require(sfuUuid(stamped))
      // The id is validated before the sender is captured, so an invalid supplied id throws even
      // when no sender would have been found.
      val sender = socket.captureLiveCallSender() ?: return null
      return SfuSocket(stamped, sender)
    }
  }
}
