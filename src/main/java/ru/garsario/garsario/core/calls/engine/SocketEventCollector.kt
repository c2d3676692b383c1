/*
 * Routes realtime socket events to the multi-call engine's merge handling. A disconnect fails any
 * pending merge, and merge events with a parsable context become offers, commits or results.
 */
package ru.garsario.garsario.core.calls.engine

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import ru.garsario.garsario.core.realtime.SocketEvent

internal class SocketEventCollector(
  private val engine: MultiCallEngine,
) : FlowCollector<SocketEvent> {
  override suspend fun emit(value: SocketEvent) {
    val event = value
    if (event.name == "socket:disconnected") {
      if (engine.merge != null) engine.failMerge("Связь пропала. Объединение отменено; первый разговор сохранён.")
      return
    }
    // All other events, and merge events without an object payload or valid context, are ignored.
    if (!event.name.startsWith("call:merge-")) return
    val data = event.data as? JsonObject ?: return
    val context = CallMergeContext.parse(data) ?: return
    when (event.name) {
      "call:merge-offer" -> engine.receiveMergeOffer(context, data)
      "call:merge-commit" -> {
        // A commit is applied only for the current merge, on the receiving side after ready was
        // sent, while the current call is active, acknowledged and on the target call.
        if (context == engine.merge && engine.mergeSource != null && engine.mergeReadySent && engine.current.state.value.active
          && engine.current.state.value.serverAcked && engine.current.state.value.activeCallId == context.targetCallId
        ) {
          engine.commitReceivedMerge()
        }
      }
      "call:merge-result" -> {
        if (context != engine.merge) return
        val status = (data["status"] as? JsonPrimitive)?.content
        if (status == "failed") {
          engine.failMerge(mergeFailureText((data["reason"] as? JsonPrimitive)?.content))
        } else if (status == "committed" && engine.mergeSource == null) {
          engine.finishRequestedMerge(context)
        }
      }
    }
  }
}
