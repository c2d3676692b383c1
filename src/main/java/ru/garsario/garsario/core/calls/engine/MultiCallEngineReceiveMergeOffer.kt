/*
 * Joins a merge target's room and waits for the target engine to confirm the session. It emits
 * call:merge-ready only if the same merge is still pending. A timeout, or any other error, fails
 * the merge while that merge is still current.
 */
package ru.garsario.garsario.core.calls.engine

import java.util.concurrent.CancellationException

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Joins the merge target's room and, once its session is confirmed, reports `call:merge-ready`. */
internal suspend fun MultiCallEngine.joinMergeOffer(target: CallEngine, context: CallMergeContext, data: JsonObject) {
    try {
        target.join(context.targetRoom, false, (data["title"] as? JsonPrimitive)?.content ?: "Звонок", false, false)
        val joined = withTimeout(12_000) {
            // Stops waiting at the first state that is acknowledged, has an error or is inactive,
            // so the check below sees whichever came first.
            target.state.first { it.serverAcked || it.lastError != null || !it.active }
        }
        check(joined.active && joined.serverAcked && joined.activeCallId == context.targetCallId) {
            "Не подтвердился сеанс целевого звонка"
        }
        // The merge may have changed, or the target been replaced, during the wait; a stale join
        // returns without reporting.
        if (merge != context || current !== target || !signaling.connected) return
        mergeReadySent = true
        signaling.emit("call:merge-ready", context.json())
        publish()
    } catch (e: CancellationException) {
        // Timeout is itself a CancellationException, so it is singled out here; other
        // cancellations are rethrown so coroutine cancellation still propagates.
        if (e is TimeoutCancellationException && merge == context) failMerge(mergeFailureText("timeout"))
        else throw e
    } catch (_: Exception) {
        if (merge == context) failMerge("Не удалось войти в общий звонок. Первый разговор сохранён.")
    }
}
