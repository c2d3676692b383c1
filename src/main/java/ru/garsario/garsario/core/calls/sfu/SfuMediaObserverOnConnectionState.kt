/*
 * Forwards each peer connection state change, tagged with its role, to notify as a Connection
 * notice.
 */
package ru.garsario.garsario.core.calls.sfu

import ru.garsario.garsario.core.calls.engine.RtcState

/**
 * Each role's connection state change is forwarded unchanged as a notice.
 */
internal suspend fun SfuMedia.onConnectionState(role: SfuRole, state: RtcState) {
    notify(SfuNotice.Connection(role, state))
}
