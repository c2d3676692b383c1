package ru.garsario.garsario.feature.calls.screen

import ru.garsario.garsario.core.calls.engine.RtcScreenSource

/** Transient UI state of a call screen: focus, sheets, menus, and notices. */
data class CallScreenUi(
    val focusedId: String? = null,
    val diagramOpen: Boolean = false,
    val showRestored: Boolean = false,
    val audioSheet: Boolean = false,
    val audioNotice: String? = null,
    val moreOpen: Boolean = false,
    val participantId: String? = null,
    val peerNotice: PeerNotice? = null,
    val myAvatarUrl: String? = null,
    val directAvatarUrl: String? = null,
    val devicesOpen: Boolean = false,
    val devices: DevicesUi = DevicesUi(),
    val screenSources: List<RtcScreenSource>? = null,
    val myUserId: String? = null,
    val directPeerUserId: String? = null,
)
