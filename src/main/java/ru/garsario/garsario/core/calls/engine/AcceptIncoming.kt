/*
 * Accepts an incoming call: ends the previous one, works out whether the room is direct, then
 * joins and opens the call screen as incoming.
 */
package ru.garsario.garsario.core.calls.engine

import java.util.concurrent.CancellationException

import ru.garsario.garsario.app.nav.CallRoute

suspend fun GroupCallEngine.acceptIncoming(
    roomId: String,
    direct: Boolean?,
    video: Boolean,
    callerName: String,
) {
    finishPreviousCall(roomId)
    // A failed room lookup counts as not direct, but cancellation is rethrown.
    val isDirect = direct
        ?: try { rooms.resolveDirect(roomId) == true } catch (t: CancellationException) { throw t } catch (_: Throwable) { false }
    // Only act if no call started meanwhile.
    if (active) return
    launchJoin(roomId, video, callerName, false, isDirect)
    nav.open(CallRoute(roomId, callerName, video, incoming = true, direct = isDirect))
}
