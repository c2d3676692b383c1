/*
 * Extends the generic peer with an on/off switch and a volume setting for individual remote audio
 * tracks.
 */
package ru.garsario.garsario.core.calls.sfu

import ru.garsario.garsario.core.calls.engine.RtcPeer

interface SfuRtcPeer : RtcPeer {
    /**
     * Both controls address a remote audio track by its trackId.
     */
    fun setRemoteAudioTrackEnabled(trackId: String, enabled: Boolean)
    fun setRemoteAudioTrackVolume(trackId: String, volume: Double)
}
