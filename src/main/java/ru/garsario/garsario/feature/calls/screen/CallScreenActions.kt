package ru.garsario.garsario.feature.calls.screen

import ru.garsario.garsario.app.nav.ChatRoute
import ru.garsario.garsario.core.calls.engine.CallAudioDevice
import ru.garsario.garsario.core.calls.engine.InvitedPeer

/**
 * Действия контролов экрана звонка: набор колбэков, передаваемый как один параметр.
 * По умолчанию каждый колбэк ничего не делает.
 */
class CallScreenActions(
    val minimize: () -> Unit = {},
    val invite: () -> Unit = {},
    val toggleDiagram: () -> Unit = {},
    val closeDiagram: () -> Unit = {},
    val focus: (String) -> Unit = {},
    val unfocus: () -> Unit = {},
    val openParticipant: (String) -> Unit = {},
    val closeParticipant: () -> Unit = {},
    val muteParticipant: (String) -> Unit = {},
    val setParticipantVolume: (String, Float) -> Unit = { _, _ -> },
    val resetParticipantVolumes: () -> Unit = {},
    val setScreenClickMarkers: (Boolean) -> Unit = {},
    val kickParticipant: (String) -> Unit = {},
    val switchCamera: () -> Unit = {},
    val reinvite: (InvitedPeer) -> Unit = {},
    val toggleMute: () -> Unit = {},
    val onSound: () -> Unit = {},
    val openAudioPicker: () -> Unit = {},
    val closeAudioPicker: () -> Unit = {},
    val chooseAudio: (CallAudioDevice) -> Unit = {},
    val onCamera: () -> Unit = {},
    val toggleHold: () -> Unit = {},
    val leave: () -> Unit = {},
    val acceptWaiting: () -> Unit = {},
    val declineWaiting: () -> Unit = {},
    val addWaiting: () -> Unit = {},
    val returnHeld: () -> Unit = {},
    val setMore: (Boolean) -> Unit = {},
    val dismissPeerNotice: () -> Unit = {},
    val openChat: (ChatRoute) -> Unit = {},
    val writeTo: (CallTile) -> Unit = {},
    val openProfile: (String) -> Unit = {},
    val openDevices: () -> Unit = {},
    val screenShare: () -> Unit = {},
)
