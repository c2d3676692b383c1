package ru.garsario.garsario.core.calls.sfu

import ru.garsario.garsario.core.calls.engine.IceServerSpec

interface SfuRtcBackend136 {
    /**
     * events receives the callbacks for the peer this call returns.
     */
    fun createSfuPeer(
        role: SfuRole136,
        ice: List<IceServerSpec>,
        events: SfuRtcEvents136,
    ): SfuRtcPeer136
}
