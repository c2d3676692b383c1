/*
 * Accepts a waiting incoming call on next and waits up to 20 seconds for a server ack or an error.
 * Success clears the engine's switching flag and publishes, while any failure, timeout included,
 * also clears switching and may restore the previous call.
 */
package ru.garsario.garsario.core.calls.engine

import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout

internal class AcceptWaitingBlock(
  private val next: CallEngine,
  private val waitingCall: WaitingCall,
  private val engine: MultiCallEngine,
  private val previous: CallEngine,
) {
  open suspend fun run() {
    try {
      next.acceptIncoming(waitingCall.roomId, waitingCall.callerName, waitingCall.video, null)
      val result = withTimeout(20000L) {
        next.state.first { it.serverAcked || it.lastError != null }
      }
      if (!(result.serverAcked && result.active)) throw IllegalStateException(result.lastError ?: "Второй вызов не подключился")
      engine.switching = false
      engine.publish()
    } catch (exception: Exception) {
      engine.switching = false
      // Rolls back only if nothing else has rearranged the held and current engines since the
      // switch began.
      if (engine.held === previous && engine.current === next) {
        engine.error = "Второй вызов не подключился. Возвращаем прежний разговор."
        engine.resumeHeld(next)
      }
      // A timeout counts as a failed connection; any other cancellation propagates.
      if (exception is CancellationException && exception !is TimeoutCancellationException) throw exception
    }
  }
}
