package ru.garsario.garsario.core.calls.sfu

import ru.garsario.garsario.core.calls.engine.RtcState
import ru.garsario.garsario.core.calls.engine.RtcVideo

sealed interface SfuNotice136 {
    /**
     * Reports a remote track by mid and trackId; video may be null.
     */
    data class Track(
        val mid: String,
        val trackId: String,
        val binding: SfuTrackBinding136,
        val video: RtcVideo?,
    ) : SfuNotice136

    data class TrackRemoved(val trackId: String) : SfuNotice136
    /**
     * Connection state arrives per role, so publisher and subscriber report separately.
     */
    data class Connection(val role: SfuRole136, val state: RtcState) : SfuNotice136
    data class ActiveSpeakers(val userIds: List<String>) : SfuNotice136

    data class Closed(val code: SfuClosedCode136) : SfuNotice136
}
