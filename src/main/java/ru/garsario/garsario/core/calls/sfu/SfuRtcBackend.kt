/*
 * Factory that builds one SFU peer per role from ICE server settings and an event sink.
 */
package ru.garsario.garsario.core.calls.sfu

import ru.garsario.garsario.core.calls.engine.IceServerSpec

interface SfuRtcBackend {
    /**
     * events receives the callbacks for the peer this call returns.
     */
    fun createSfuPeer(
        role: SfuRole,
        ice: List<IceServerSpec>,
        events: SfuRtcEvents,
    ): SfuRtcPeer
}
