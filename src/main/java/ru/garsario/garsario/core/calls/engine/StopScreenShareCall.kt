/*
 * Stops screen sharing on the engine right away.
 */
package ru.garsario.garsario.core.calls.engine

internal suspend fun stopScreenShareCall(engine: GroupCallEngine) {
    engine.stopScreenNow()
}
