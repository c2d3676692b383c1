/*
 * Events emitted through SfuMedia.notify: track arrival and removal, per-role connection state,
 * active speakers, and closure with its code.
 */
package ru.garsario.garsario.core.calls.sfu

import ru.garsario.garsario.core.calls.engine.RtcState
import ru.garsario.garsario.core.calls.engine.RtcVideo

sealed interface SfuNotice {
    /**
     * Reports a remote track by mid and trackId; video may be null.
     */
    data class Track(
        val mid: String,
        val trackId: String,
        val binding: SfuTrackBinding,
        val video: RtcVideo?,
    ) : SfuNotice

    data class TrackRemoved(val trackId: String) : SfuNotice
    /**
     * Connection state arrives per role, so publisher and subscriber report separately.
     */
    data class Connection(val role: SfuRole, val state: RtcState) : SfuNotice
    /**
     * User ids are kept in the order the wire gave them. onWire passes at most 64 of them, each
     * checked by sfuId, and duplicates are kept.
     */
    data class ActiveSpeakers(val userIds: List<String>) : SfuNotice

    data class Closed(val code: SfuClosedCode) : SfuNotice
}
