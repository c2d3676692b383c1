/*
 * Accepts a waiting call after a 300 ms pause, joining and opening its call screen only if no call
 * is active by then.
 */
package ru.garsario.garsario.core.calls.engine

import kotlinx.coroutines.delay

import ru.garsario.garsario.app.nav.CallRoute

suspend fun GroupCallEngine.acceptWaiting(w: WaitingCall) {
    delay(300)
    if (active) return
    val direct = rooms.isDirect(w.roomId)
    launchJoin(w.roomId, w.video, w.callerName, false, direct)
    nav.open(CallRoute(w.roomId, w.callerName, w.video, incoming = true, direct = direct))
}
