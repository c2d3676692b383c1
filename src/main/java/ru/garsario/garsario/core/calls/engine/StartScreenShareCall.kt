/*
 * Starts screen sharing from the given source right away through the engine.
 */
package ru.garsario.garsario.core.calls.engine

internal suspend fun startScreenShareCall(
    engine: GroupCallEngine,
    source: RtcScreenSource,
) {
    engine.startScreenNow(source)
}
