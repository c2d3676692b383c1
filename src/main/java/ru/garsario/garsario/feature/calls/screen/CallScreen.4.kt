package ru.garsario.garsario.feature.calls.screen

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.core.calls.engine.CallEngineState
import ru.garsario.garsario.core.calls.engine.HeldCall
import ru.garsario.garsario.feature.calls.screen.link.CallLinkReport
import ru.garsario.garsario.feature.calls.screen.link.LinkDiagramCard

@Composable
private fun linkDiagramContent(
    direct: Boolean,
    call: CallEngineState,
    report: CallLinkReport,
    stageHeight: Dp,
    actions: CallScreenActions,
    bottomInset: State<Dp>,
    animatedVisibilityScope: AnimatedVisibilityScope,
) {
    // Space kept free below the card: little in a direct call with nobody waiting, more otherwise.
    val reserve = if (direct && call.waitingCall == null) 16.dp else 96.dp
    // The card takes what is left of the stage above the bottom inset, kept between 140 and 520 dp.
    val panelSlot = stageHeight - bottomInsetOf(bottomInset) - reserve
    // Worked example: a stage of 800 dp with a 48 dp inset and a 96 dp reserve leaves 656 dp,
    // clamped to 520 dp. If the slot is below 140 dp or negative, the card still gets 140 dp and
    // can run past the space above the inset.
    val panelHeight = panelSlot.coerceIn(140.dp, 520.dp)
    LinkDiagramCard(
        report, panelHeight, actions.closeDiagram,
        Modifier
            .padding(top = 8.dp)
    )
}

/**
 * The pixel height is converted with the receiver's density.
 */
private fun Density.updateStackHeight(stackHeight: MutableState<Dp>, size: IntSize) {
    setStackHeight(stackHeight, size.height.toDp())
}

/**
 * Integer division truncates toward zero: 7 gives 3 and -7 gives -3.
 */
private fun halfValue(it: Int): Int = it / 2

private fun halfValue2(it: Int): Int = it / 2

@Composable
private fun peerNoticeContent(
    ui: CallScreenUi, actions: CallScreenActions, animatedVisibilityScope: AnimatedVisibilityScope,
) {
    // Keeps the last shown notice, so the card still has content while it animates out.
    val notices = remember { arrayOfNulls<PeerNotice>(1) }
    // A null notice leaves the stored one in place. The slot is only ever overwritten with a
    // non-null value, so once a notice has appeared, the card always has one to show.
    ui.peerNotice?.also { notices[0] = it }
    val notice = notices[0]
    // Nothing is composed until the first notice arrives.
    if (notice != null) PeerNoticeCard(notice, actions.dismissPeerNotice, Modifier.padding(bottom = 8.dp))
}

@Composable
private fun RowScope.returnToConversationLabel(h: HeldCall) {
    Text("Вернуться к разговору: ${h.title}")
}

private fun identity(it: Int): Int = it

private fun identity2(it: Int): Int = it

@Composable
private fun callControlsContent(
    boxWithConstraintsScope: BoxWithConstraintsScope,
    actions: CallScreenActions,
    ui: CallScreenUi,
    localDensity: Density,
    call: CallEngineState,
    video: Boolean,
    panelHeight: MutableState<Dp>,
    animatedVisibilityScope: AnimatedVisibilityScope,
) {
    // Narrow screens get the compact controls.
    val compact = boxWithConstraintsScope.maxWidth < 360.dp
    // Reports the measured height of the controls panel.
    val onSize = remember(localDensity) {
        { s: IntSize -> setPanelHeight(panelHeight, with(localDensity) { s.height.toDp() }) }
    }
    // onSizeChanged reports the first measured size and each later change, so panelHeight follows
    // the panel's real height.
    CallControls(
        call, compact,
        actions.toggleMute, actions.openDevices, actions.screenShare, actions.onCamera,
        actions.toggleHold, actions.leave, actions.invite, actions.toggleDiagram, ui.moreOpen, actions.setMore,
        Modifier.onSizeChanged(onSize),
        video, actions.resetParticipantVolumes, actions.setScreenClickMarkers,
    )
}

@Composable
private fun hiddenChromeContent(
    hint: Boolean,
    actions: CallScreenActions,
    endBarBounds: MutableState<Rect>,
    animatedVisibilityScope: AnimatedVisibilityScope,
) {
    // Remembered once, so the callback keeps its identity across recompositions.
    val onBoundsChanged = remember { { r: Rect -> setEndBarBounds(endBarBounds, r) } }
    HiddenChromeBar(hint, actions.leave, onBoundsChanged = onBoundsChanged)
}
