/*
 * Function value that returns a new session from the given GroupCallEngine.
 */
package ru.garsario.garsario.core.calls.engine

internal class NewSessionReference(
    private val receiver: GroupCallEngine,
) : () -> GroupCallEngine {
  override operator fun invoke(): GroupCallEngine = receiver.newSession()
}
