/*
 * Feeds the foreground engine's states to a ForegroundStateCollector, seeding wasActive from its
 * current state so an already active call counts.
 */
package ru.garsario.garsario.core.calls.engine

import kotlin.jvm.internal.Ref

internal class ObserveForeground(
  private val foreground: CallEngine,
  private val engine: MultiCallEngine,
) {
  open suspend fun run() {
    val wasActive = Ref.BooleanRef().apply {
      element = foreground.state.value.active
    }
    foreground.state.collect(ForegroundStateCollector(foreground, engine, wasActive))
  }
}
