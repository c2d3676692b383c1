/*
 * Wraps a plain block as a suspendable run that calls it directly.
 */
package ru.garsario.garsario.core.calls.engine

internal class MainBlock(
  private val block: () -> Unit,
) {
  open suspend fun run() {
    block()
  }
}
