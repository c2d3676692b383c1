/*
 * Peer callbacks for SFU calls, extending the generic peer events with identification and removal
 * of remote tracks by track id.
 */
package ru.garsario.garsario.core.calls.sfu

import ru.garsario.garsario.core.calls.engine.RtcPeerEvents
import ru.garsario.garsario.core.calls.engine.RtcVideo

interface SfuRtcEvents : RtcPeerEvents {
    /**
     * mid may be null here, though SfuNotice.Track requires a non-null mid.
     */
    fun onRemoteTrackIdentified(mid: String?, trackId: String, kind: String, video: RtcVideo?)
    fun onRemoteTrackRemoved(trackId: String)
}
