package ru.garsario.garsario.feature.calls.screen

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.dp
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.garsario.garsario.app.nav.CallRoute
import ru.garsario.garsario.app.nav.ChatRoute
import ru.garsario.garsario.core.calls.engine.CallEngineState
import ru.garsario.garsario.core.calls.engine.CallPeer
import ru.garsario.garsario.core.calls.mic.MicState
import ru.garsario.garsario.feature.calls.screen.link.CallLinkReport
import ru.garsario.garsario.feature.profile.ui.UserCardViewModel

// Accessors for the state holders used by the call screen content and its remember helpers.
internal fun onTouchOf(onTouch: State<() -> Int>): () -> Int = onTouch.value

internal fun revealOf(reveal: State<() -> Int>): () -> Int = reveal.value

internal fun hideNowOf(hideNow: State<() -> Unit>): () -> Unit = hideNow.value

internal fun endBarBoundsOf(endBarBounds: MutableState<Rect?>): Rect? = endBarBounds.value

private fun setEndBarBounds(endBarBounds: MutableState<Rect?>, rect: Rect?) {
    endBarBounds.value = rect
}

private fun panelHeightOf(panelHeight: MutableState<Dp>): Dp = panelHeight.value

private fun setPanelHeight(panelHeight: MutableState<Dp>, height: Dp) {
    panelHeight.value = height
}

private fun bottomInsetOf(bottomInset: State<Dp>): Dp = bottomInset.value

private fun stackHeightOf(stackHeight: MutableState<Dp>): Dp = stackHeight.value

private fun setStackHeight(stackHeight: MutableState<Dp>, height: Dp) {
    stackHeight.value = height
}

internal fun reportClearanceOf(reportClearance: State<(Dp) -> Unit>): (Dp) -> Unit = reportClearance.value

private fun minimizeOf(minimize: State<() -> Unit>): () -> Unit = minimize.value

private fun swappedOf(swapped: MutableState<Boolean>): Boolean = swapped.value

private fun setSwapped(swapped: MutableState<Boolean>, value: Boolean) {
    swapped.value = value
}

private fun hintOf(hint: MutableState<Boolean>): Boolean = hint.value

private fun setHint(hint: MutableState<Boolean>, value: Boolean) {
    hint.value = value
}

private fun nowOf(now: State<Instant>): Instant = now.value

private fun createViewModel(route: CallRoute, factory: CallScreenViewModel.Factory): CallScreenViewModel =
    factory.create(route)

/**
 * The view model is told the screen is gone when this effect leaves composition.
 */
private fun DisposableEffectScope.disposeWith(vm: CallScreenViewModel): DisposableEffectResult =
    onDispose { vm.onScreenDisposed() }

private fun onParticipantClick(
    vm: CallScreenViewModel,
    scope: CoroutineScope,
    cards: UserCardViewModel,
    tile: CallTile,
) {
    // The open participant panel is closed first. The profile then loads asynchronously in the
    // caller's scope without blocking the click.
    vm.closeParticipant()
    scope.launch { loadTileProfile(cards, tile, vm) }
}

private fun onProfileSelected(vm: CallScreenViewModel, profileId: MutableState<String?>, id: String) {
    // The participant panel is closed before the profile id is set, so both are never shown
    // together.
    vm.closeParticipant()
    profileId.value = id
}

private fun onUidChosen(
    scope: CoroutineScope,
    call: State<CallEngineState>,
    ui: State<CallScreenUi>,
    cards: UserCardViewModel,
    vm: CallScreenViewModel,
    uid: String,
) {
    // Falls back to a placeholder tile when the uid is not among the current tiles.
    val tile = callTiles(call.value, ui.value.myAvatarUrl).find { it.id == uid }
        ?: CallTile(uid, "Участник", userId = uid)
    scope.launch { loadUidProfile(cards, uid, vm, tile) }
}

/**
 * Both arguments are ignored. Every such request is reported the same way.
 */
private fun alreadyInCallHandler(vm: CallScreenViewModel): (String, Boolean) -> Unit = { _, _ ->
    vm.alreadyInCall()
}

private fun ignoreClearance(@Suppress("UNUSED_PARAMETER") it: Dp) = Unit

@Composable
private fun AnimatedVisibilityScope.headerContent(
    title: String,
    status: StatusLine,
    report: CallLinkReport,
    ui: CallScreenUi,
    direct: Boolean,
    mic: MicState,
    actions: CallScreenActions,
    answered: Boolean,
    call: CallEngineState,
    route: CallRoute,
    directPeer: CallPeer?,
    directAvatar: String?,
    video: Boolean,
) {
    // Opening the chat is only offered for a direct call that is already connected.
    val openChat: (() -> Unit)? = if (direct && (answered || call.peers.isNotEmpty())) {
        // The callback is rebuilt whenever any key changes, so it never opens the chat with a
        // stale room, title or peer.
        remember(actions, call, route, title, directPeer, directAvatar) {
            {
                // The engine's room id wins. The route's room id is used only while the engine has
                // none.
                actions.openChat(
                    ChatRoute(
                        call.roomId ?: route.roomId,
                        title,
                        directPeer?.userId,
                        "direct",
                        avatarUrl = directAvatar,
                    )
                )
            }
        }
    } else {
        null
    }
    CallHeader(
        title,
        status,
        report,
        ui.diagramOpen,
        !direct,
        mic.isBusy,
        actions.minimize,
        actions.toggleDiagram,
        actions.invite,
        openChat,
        videoOn = video,
        connected = answered || call.peers.isNotEmpty(),
    )
}

private fun onParticipantTileClick(
    participantAnchors: SnapshotStateMap<String, IntRect>,
    actions: CallScreenActions,
    tile: CallTile,
) {
    // The participant panel opens only for a tile whose bounds have been recorded, so a click on a
    // tile that has not been laid out yet does nothing.
    if (participantAnchors[tile.id] != null) {
        actions.openParticipant(tile.id)
    }
}

private fun onParticipantBounds(
    participantAnchors: SnapshotStateMap<String, IntRect>,
    ui: CallScreenUi,
    actions: CallScreenActions,
    id: String,
    bounds: IntRect?,
) {
    // Null bounds mean the tile has left the layout. Its anchor is dropped and, if its panel is
    // the open one, the panel is closed so it is not left anchored to a missing tile.
    if (bounds == null) {
        participantAnchors.remove(id)
        if (ui.participantId == id) actions.closeParticipant()
    } else {
        participantAnchors[id] = bounds
    }
}

@Composable
private fun AnimatedVisibilityScope.holdBannerContent(
    call: CallEngineState,
    direct: Boolean,
) {
    HoldBanner(
        onHold = call.onHold,
        suppressed = !direct,
        modifier = Modifier.padding(top = 4.dp),
    )
}
