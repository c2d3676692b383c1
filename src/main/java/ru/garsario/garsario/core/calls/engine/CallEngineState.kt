package ru.garsario.garsario.core.calls.engine

import java.time.Instant
import ru.garsario.garsario.core.calls.effects.CallEffectsSettings
import ru.garsario.garsario.core.net.NetKind

/**
 * Чистое состояние движка (без Compose/Android-типов —
 * [localVideoTrack] непрозрачный [RtcVideo]).
 */
data class CallEngineState(
    val active: Boolean = false,
    val roomId: String? = null,
    val activeCallId: String? = null,
    val roomTitle: String? = null,
    val isVideo: Boolean = false,
    val direct: Boolean = false,
    val initiator: Boolean = false,
    val muted: Boolean = false,
    val cameraOff: Boolean = false,
    val hasLocalVideo: Boolean = false,
    val localVideoTrack: RtcVideo? = null,
    val localSpeaking: Boolean = false,
    val speakerOn: Boolean = false,
    val bluetoothOn: Boolean = false,
    val btAvailable: Boolean = false,
    val audioDevices: List<CallAudioDevice> = emptyList(),
    val selectedAudioDevice: CallAudioDevice? = null,
    val needAudioDevicePicker: Boolean = false,
    val screenOpen: Boolean = false,
    val lastError: String? = null,
    val inviteError: String? = null,
    val pickPeers: Boolean = false,
    val phase: CallPhase = CallPhase.Reaching,
    val phaseText: String = "",
    val talkStartedAt: Instant? = null,
    val netKind: NetKind? = null,
    val netTroubleCause: NetTroubleCause = NetTroubleCause.Unknown,
    val serverAcked: Boolean = false,
    val signalingAlive: Boolean = false,
    val peerRecovering: Boolean = false,
    val onHold: Boolean = false,
    val heldByPeer: Boolean = false,
    val waitingCall: WaitingCall? = null,
    val invited: List<InvitedPeer> = emptyList(),
    val peers: List<CallPeer> = emptyList(),
    val poorLink: Boolean = false,
    val localLevel: Float = 0f,
    val screenSharing: Boolean = false,
    val screenClickMarkers: Boolean = false,
    val cameraOpen: Boolean = false,
    val heldCall: HeldCall? = null,
    val switchingCall: Boolean = false,
    val conference: Boolean = false,
    val conferenceControls: Boolean = false,
    val canModerate: Boolean = false,
    val moderationError: String? = null,
    val participantVolumes: Map<String, Float> = emptyMap(),
    val cameraEffects: CallEffectsSettings? = null,
)
