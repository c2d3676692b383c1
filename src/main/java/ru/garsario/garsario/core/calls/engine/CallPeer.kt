package ru.garsario.garsario.core.calls.engine

/** Состояние одного участника звонка. */
data class CallPeer(
    val userId: String,
    val name: String? = null,
    val avatarUrl: String? = null,
    val hasVideo: Boolean = false,
    val videoTrack: RtcVideo? = null,
    val remoteMuted: Boolean = false,
    val remoteCameraOff: Boolean = false,
    val speaking: Boolean = false,
    val remoteRecovering: Boolean = false,
    val serverLost: Boolean = false,
    val remoteHold: Boolean = false,
    val everConnected: Boolean = false,
    val connectionState: String = "new",
    val probe: LinkProbe? = null,
    val level: Float = 0f,
)
