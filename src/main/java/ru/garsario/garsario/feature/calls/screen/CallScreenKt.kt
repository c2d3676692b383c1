package ru.garsario.garsario.feature.calls.screen

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.app.nav.CallRoute
import ru.garsario.garsario.core.calls.engine.CallEngineState
import ru.garsario.garsario.core.calls.engine.CallPeer
import ru.garsario.garsario.core.calls.mic.MicState
import ru.garsario.garsario.feature.calls.screen.link.CallLinkReport

/**
 * Stage content of the call screen: the direct video, direct audio or group stage, the banners and notices on top,
 * the waiting/held call cards and the bottom chrome.
 */
@Composable
private fun BoxWithConstraintsScope.callScreenContentLambda37_3_1(
    roles: DirectVideoRoles?,
    hideNow: State<() -> Unit>,
    direct: Boolean,
    answered: Boolean,
    call: CallEngineState,
    held: Boolean,
    ui: CallScreenUi,
    directPeer: CallPeer?,
    title: String,
    directAvatar: String?,
    directPeerUserId: String?,
    actions: CallScreenActions,
    tiles: List<CallTile>,
    localDensity: Density,
    chromeShown: Boolean,
    bottomInset: State<Dp>,
    swapped: MutableState<Boolean>,
    participantAnchors: SnapshotStateMap<String, IntRect>,
    banner: NetBanner,
    report: CallLinkReport?,
    stackHeight: MutableState<Dp>,
    video: Boolean,
    panelHeight: MutableState<Dp>,
    hint: Boolean,
    endBarBounds: MutableState<IntRect?>,
) {
    val stageHeight = maxHeight
    if (roles != null) {
        // pointerInput(Unit) never restarts, so the tap reads hideNow.value at tap time to always
        // call the current hide action. The catcher sits under the stage and gets only the taps
        // the stage leaves unhandled.
        Box(Modifier.fillMaxSize().pointerInput(Unit) { detectTapGestures { hideNow.value() } })
        roles.pip?.let { tile ->
            DirectPip(
                tile,
                bottomInset.value,
                {
                    // The peer's own tile opens its sheet; otherwise the pip and the main view swap places.
                    if (directPeer?.userId == tile.id) {
                        actions.openParticipant(tile.id)
                    } else {
                        swapped.value = !swapped.value
                    }
                },
                actions.switchCamera,
                Modifier.fillMaxSize(),
            )
        }
    } else if (direct) {
        // The third argument is true only before answer, with no peers and no error. The
        // remote-muted flag is dropped while held, because the hold state is shown instead.
        DirectAudioStage(
            title,
            directAvatar,
            !answered && call.peers.isEmpty() && call.lastError == null,
            held || ui.diagramOpen,
            directPeer?.remoteMuted == true && !held,
            bottomInset.value,
            Modifier.fillMaxSize(),
            directPeerUserId,
            directPeer?.userId?.let { id -> { actions.openParticipant(id) } },
        )
    } else {
        // A focus that no longer matches any tile is ignored.
        val focusedId = ui.focusedId?.takeIf { id -> tiles.any { it.id == id } }
        // This is the same tap catcher as on the video stage, so the group stage also hides the
        // chrome on a tap.
        Box(Modifier.fillMaxSize().pointerInput(Unit) { detectTapGestures { hideNow.value() } })
        CallStage(
            tiles,
            focusedId,
            actions.focus,
            actions.unfocus,
            { tile -> callScreenContentLambda37_3_1_5_0(participantAnchors, actions, tile) },
            actions.switchCamera,
            actions.reinvite,
            Modifier.fillMaxSize(),
            bottomInset.value,
            held,
            { id, bounds -> callScreenContentLambda37_3_1_6_0(participantAnchors, ui, actions, id, bounds) },
        )
    }
    // The side-strip layout applies only to a group call whose focus still matches a tile and that
    // has another tile to show. With 5 tiles, 4 go in the strip, fitted into the stage height
    // minus the bottom inset.
    val focus = if (!direct && ui.focusedId != null && tiles.size > 1 && tiles.any { it.id == ui.focusedId }) {
        focusLayout(tiles.size - 1, stageHeight - bottomInset.value)
    } else {
        null
    }
    // The banner column leaves room on the end side for the focus layout's side strip.
    Column(Modifier.fillMaxWidth().padding(start = 12.dp, top = 8.dp, end = (focus?.bannerInset ?: 12f).dp)) {
        NetBannerView(banner)
        AnimatedVisibility(
            visible = held,
            enter = fadeIn(tween(220)) + expandVertically(tween(220)),
            exit = fadeOut(tween(220)) + shrinkVertically(tween(220)),
        ) {
            callScreenContentLambda37_3_1_8_0(call, direct)
        }
        AnimatedVisibility(
            visible = ui.diagramOpen,
            enter = fadeIn(tween(220)) + expandVertically(tween(220)),
            exit = fadeOut(tween(220)) + shrinkVertically(tween(220)),
        ) {
            callScreenContentLambda37_3_1_8_1(direct, call, report, stageHeight, actions, bottomInset)
        }
    }
    // The measured height of this stack is written to stackHeight through localDensity, so other
    // layout can keep clear of it.
    Column(
        Modifier
            .align(Alignment.BottomCenter)
            .padding(start = 12.dp, end = 12.dp, bottom = bottomInset.value + 8.dp)
            .onSizeChanged { callScreenContentLambda37_3_1_9_0(localDensity, stackHeight, it) }
    ) {
        AnimatedVisibility(
            visible = ui.peerNotice != null,
            enter = fadeIn() + slideInVertically { callScreenContentLambda37_3_1_10_0_0(it) },
            exit = fadeOut() + slideOutVertically { callScreenContentLambda37_3_1_10_1_0(it) },
        ) {
            callScreenContentLambda37_3_1_10_2(ui, actions)
        }
        // Adding the waiting call is possible only when no switch is in progress and no call is
        // held yet, so at most one call is ever held.
        call.waitingCall?.let { w ->
            WaitingCallCard(
                w,
                actions.acceptWaiting,
                actions.declineWaiting,
                Modifier,
                actions.addWaiting,
                !call.switchingCall && call.heldCall == null,
            )
        }
        call.heldCall?.let { h ->
            Button(onClick = actions.returnHeld, enabled = !call.switchingCall) {
                callScreenContentLambda37_3_1_10_4_0(h)
            }
        }
        call.inviteError?.let { reason ->
            Text(
                reason,
                Modifier.fillMaxWidth().background(CallColors.panel, RoundedCornerShape(12.dp)).padding(12.dp),
                color = Color.White,
            )
        }
    }
    // Chrome and the hint below are driven by opposite values of chromeShown, so exactly one of
    // them is visible. Both are aligned to the bottom centre.
    AnimatedVisibility(
        visible = chromeShown,
        modifier = Modifier.align(Alignment.BottomCenter),
        enter = fadeIn(tween(300)) + slideInVertically(tween(300)) { callScreenContentLambda37_3_1_11_0(it) },
        exit = fadeOut(tween(300)) + slideOutVertically(tween(300)) { callScreenContentLambda37_3_1_12_0(it) },
    ) {
        callScreenContentLambda37_3_1_13(
            this@callScreenContentLambda37_3_1,
            actions,
            ui,
            localDensity,
            call,
            video,
            panelHeight,
        )
    }
    AnimatedVisibility(
        visible = !chromeShown,
        modifier = Modifier.align(Alignment.BottomCenter),
        enter = fadeIn(tween(300)),
        exit = fadeOut(tween(300)),
    ) {
        callScreenContentLambda37_3_1_14(hint, actions, endBarBounds)
    }
}

/**
 * The sheet closes first. In a direct call the swap resets, and in a group call the sheet's tile
 * takes focus.
 */
private fun callScreenContentLambda43_0(actions: CallScreenActions, direct: Boolean, sheetTile: CallTile, _swapped: MutableState<Boolean>) {
    actions.closeParticipant()
    if (direct) _swapped.value = false else actions.focus(sheetTile.id)
}

private fun callScreenContentLambda45_0(actions: CallScreenActions, sheetPeer: CallPeer, volume: Float) {
    actions.setParticipantVolume(sheetPeer.userId, volume)
}

@Composable
private fun callScreenContentLambda47(
    route: CallRoute,
    title: String,
    call: CallEngineState,
    ui: CallScreenUi,
    mic: MicState,
    actions: CallScreenActions,
    extraOverlay: Boolean,
    chromeOverride: Boolean?,
    hintOverride: Boolean?,
    onNoticeClearance: (Dp) -> Unit,
    wallpaper: @Composable () -> Unit,
) {
    CallScreenContent(route, title, call, ui, mic, actions, extraOverlay, chromeOverride, hintOverride, onNoticeClearance, wallpaper)
}
