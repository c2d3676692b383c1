/*
 * Watches the held engine's states, and when it goes inactive outside a switch, the engine forgets
 * and disposes it, then publishes.
 */
package ru.garsario.garsario.core.calls.engine

import kotlinx.coroutines.flow.FlowCollector

internal class HeldStateCollector(
  private val background: CallEngine,
  private val engine: MultiCallEngine,
) : FlowCollector<CallEngineState> {
  override suspend fun emit(value: CallEngineState) {
    if (background !== engine.held) return
    if (!value.active && !engine.switching) {
      engine.held = null
      background.disposeSession()
    }
    engine.publish()
  }
}
