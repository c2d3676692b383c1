/*
 * Feeds every state of the background engine into a HeldStateCollector.
 */
package ru.garsario.garsario.core.calls.engine

internal class ObserveBackground(
  private val background: CallEngine,
  private val engine: MultiCallEngine,
) {
  open suspend fun run() {
    background.state.collect(HeldStateCollector(background, engine))
  }
}
