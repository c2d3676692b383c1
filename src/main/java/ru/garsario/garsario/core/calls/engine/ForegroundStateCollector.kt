/*
 * Reacts to the foreground engine's states only while it stays current, and the shared wasActive
 * flag latches true once any state is active.
 */
package ru.garsario.garsario.core.calls.engine

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class ForegroundStateCollector(
  private val foreground: CallEngine,
  private val engine: MultiCallEngine,
  private val wasActive: Ref.BooleanRef,
) : FlowCollector<CallEngineState> {
  override suspend fun emit(value: CallEngineState) {
    if (foreground !== engine.current) return
    // Ending after having been active cancels a merge in progress before the held call is
    // considered.
    if (wasActive.element && !value.active && engine.mergeSource != null) {
      engine.failMerge("Общий звонок завершился. Объединение отменено.")
      return
    }
    if (wasActive.element && !value.active && !engine.switching && engine.held?.state?.value?.active == true) {
      engine.resumeHeld(foreground)
      return
    }
    wasActive.element = wasActive.element || value.active
    engine.publish()
  }
}
