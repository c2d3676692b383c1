package ru.garsario.garsario.core.calls.sfu

import ru.garsario.garsario.core.calls.engine.RtcState

/**
 * Each role's connection state change is forwarded unchanged as a notice.
 */
internal suspend fun SfuMedia136.onConnectionState(role: SfuRole136, state: RtcState) {
    notify(SfuNotice136.Connection(role, state))
}
