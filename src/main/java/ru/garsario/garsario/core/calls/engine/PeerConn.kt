/*
 * Holds one remote peer's mutable connection state, which the engine updates field by field, and
 * turns it into an immutable CallPeer through snapshot.
 */
package ru.garsario.garsario.core.calls.engine

import kotlinx.coroutines.Job

/** One remote peer's leg: the WebRTC connection plus its pending candidates,
 *  network monitor, recovery timer and remote flags, snapshotted into a [CallPeer]. */
class PeerConn(
    val pc: RtcPeer,
    var name: String?,
) {
    var hasVideo = false
    var videoTrack: RtcVideo? = null
    var remoteSet = false
    val pending = ArrayList<RtcCandidate>()
    var monitor: WeakNetMonitor? = null
    var recoveryTimer: Job? = null
    var restarting = false
    var lastIceRestartAt: Long? = null
    var awaitingAnswer = false
    var everConnected = false
    var remoteMuted = false
    var remoteCameraOff = false
    var speaking = false
    var remoteRecovering = false
    var serverLost = false
    var remoteHold = false
    /**
     * Both are created per instance and never reassigned, so smoothing history stays with this
     * peer.
     */
    val level = LevelProbe()
    val meter = VoiceMeter() // per-peer level smoothing
    /**
     * Starts at New; snapshot exposes only its wire form, as connectionState.
     */
    var connState: RtcState = RtcState.New
    var signalingState: RtcSignalingState? = null

    /**
     * The caller supplies userId because it is not stored here. level reports the meter value only
     * while speaking and is 0 otherwise. probe is null when no monitor is set.
     */
    fun snapshot(userId: String) = CallPeer(
        userId = userId,
        name = name,
        hasVideo = hasVideo,
        videoTrack = videoTrack,
        remoteMuted = remoteMuted,
        remoteCameraOff = remoteCameraOff,
        speaking = speaking,
        remoteRecovering = remoteRecovering,
        serverLost = serverLost,
        remoteHold = remoteHold,
        everConnected = everConnected,
        connectionState = connState.wire,
        probe = monitor?.probe,
        level = if (speaking) meter.value else 0f,
    )
}
