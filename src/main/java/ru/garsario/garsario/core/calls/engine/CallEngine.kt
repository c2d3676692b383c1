package ru.garsario.garsario.core.calls.engine

import kotlinx.coroutines.flow.StateFlow
import ru.garsario.garsario.core.calls.CallApi

/**
 * The call engine the rest of the app drives: lifecycle and in-call user
 * intents (mute/camera/audio-route/hold/screen).
 */
interface CallEngine : CallApi {
    /**
     * Most intents return Unit, so their outcome is visible only through this state.
     */
    val state: StateFlow<CallEngineState>

    // ── lifecycle ────────────────────────────────────────────────────────────────
    /** Starts or joins the call in [roomId]. */
    fun join(roomId: String, video: Boolean, title: String?, initiator: Boolean, direct: Boolean)
    /**
     * leave has no default, and disposeSession falls back to it, so this is the one teardown every
     * engine must implement.
     */
    fun leave()
    /** By default the same as [cancelWaitingCall] for [roomId]. */
    fun cancelWaitingSession(roomId: String, callId: String?) = cancelWaitingCall(roomId)

    // ── in-call intents ──────────────────────────────────────────────────────────
    fun toggleMute()
    /** A moderation [action] about [userId]. */
    fun moderate(userId: String, action: String) {}
    /** Local playback volume for [userId]. */
    fun setParticipantVolume(userId: String, volume: Float) {}
    /** Restores the default volume for every participant. */
    fun resetParticipantVolumes() {}
    fun toggleCamera()
    fun enableVideo()
    /** Enables video for the call in [roomId]. */
    fun enableVideoForRoom(roomId: String, callId: String?) {}
    fun switchCamera()
    /** Moves to the next audio route. */
    fun cycleAudioRoute()
    /** Selects the audio device [id]. Returns whether it succeeded. */
    suspend fun selectAudioDevice(id: String): Boolean
    /** Re-reads the available audio devices. */
    fun refreshAudioDevices()
    /** Puts the active call on or off hold. */
    fun setHold(on: Boolean)
    /** Answers the call that arrived during the current one. */
    fun acceptWaiting()
    /** Declines the call that arrived during the current one. */
    fun declineWaiting()
    /** Tells the engine whether the call screen is open. */
    fun setScreenOpen(open: Boolean)
    /** Called when the peer picker has been shown. */
    fun pickPeersShown()
    /** Records [people] as invited to the current call. */
    fun markInvited(people: List<InvitedPeer>)
    /** Tells the engine whether the peer picker is open. */
    fun setPickingPeers(open: Boolean) {}
    /**
     * This defaults to a no-op, and cancelWaitingSession delegates here, so an engine that
     * overrides neither ignores both.
     */
    fun cancelWaitingCall(roomId: String) {}

    // ── screen share ─────────────────────────────────────────────────────────────
    suspend fun screenSources(): List<RtcScreenSource> = emptyList()
    /**
     * Sources come from screenSources, whose default list is empty, so a default engine offers
     * nothing to share.
     */
    fun startScreenShare(source: RtcScreenSource) {}
    fun stopScreenShare() {}
    fun setScreenClickMarkers(enabled: Boolean) {}

    // ── transfer / multi-party ───────────────────────────────────────────────────

    fun returnToHeld() {}
    /**
     * These default to doing nothing, so calling them on an engine that does not override them has
     * no effect.
     */
    fun addWaitingToCurrent() {}

    // ── transmission ─────────────────────────────────────────────────────────────
    fun allowTransmission(allowed: Boolean) {}

    /**
     * While true the engine requires live room events for the session.
     */
    fun requireRoomEvents(required: Boolean) {}

    /** Tears the session down; by default the same as [leave]. */
    fun disposeSession() = leave()
}
