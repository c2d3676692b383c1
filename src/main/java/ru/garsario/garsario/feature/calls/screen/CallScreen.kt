/*
 * Renders the in-call screen and connects it to CallScreenViewModel. CallScreen decodes the
 * CallRoute from the back-stack entry and collects the view model's call, UI and mic flows. It
 * forwards view-model events and the invite result to collectors, bundles the user actions into
 * one remembered CallScreenActions, and hosts the devices, screen-source and profile dialogs.
 * CallScreenContent derives the direct, video and held flags, the tiles and the status line, and
 * runs the chrome auto-hide timer off a touch counter. Child measurements written into shared
 * state holders (panel height, stack height, end-bar bounds, tile anchors) are read back as
 * insets, the notice clearance and the sheet anchor.
 */
package ru.garsario.garsario.feature.calls.screen

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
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
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.garsario.garsario.app.di.xionViewModel
import ru.garsario.garsario.app.nav.CallRoute
import ru.garsario.garsario.app.nav.ChatRoute
import ru.garsario.garsario.core.calls.engine.CallEngineState
import ru.garsario.garsario.core.calls.engine.CallPeer
import ru.garsario.garsario.core.calls.engine.HeldCall
import ru.garsario.garsario.core.calls.mic.MicState
import ru.garsario.garsario.core.platform.AppDirs
import ru.garsario.garsario.feature.calls.screen.link.CallLinkReport
import ru.garsario.garsario.feature.calls.screen.link.LinkDiagramCard
import ru.garsario.garsario.feature.profile.ui.UserCardDialog
import ru.garsario.garsario.feature.profile.ui.UserCardViewModel
import ru.garsario.garsario.ui.platform.BackHandler
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.platform.LocalDensity

/**
 * Prefs name and key of the chrome hint counter; rememberChromeHint spells out the same two
 * strings.
 */
private const val CALL_UI_PREFS = "call_screen"
private const val KEY_HINT_SHOWN = "chrome_hint_shown"
private const val CHROME_ANIM_MS = 300
private val PANEL_GUESS = 250.dp
private val HIDDEN_BAR_H = 84.dp
internal val HEADER_SHADE_H = 180.dp
private const val SWIPE_DISTANCE_DP = 60f
private const val SWIPE_VELOCITY_DP = 300f

/**
 * An active call in another room than the route's shows the engine's room title, falling back to
 * the route title when that is null. Example: route room "A", active call in room "B" gives
 * call.roomTitle. An inactive call, a null engine room or the same room always gives route.title.
 */
fun callTitle(call: CallEngineState, route: CallRoute): String =
    if (call.active && call.roomId != null && call.roomId != route.roomId) {
        call.roomTitle ?: route.title
    } else {
        route.title
    }

@Composable
fun CallScreen(entry: NavBackStackEntry, nav: NavHostController) {
    // Keyed on the entry, so the route is decoded once per back-stack entry and not on every
    // recomposition.
    val route = remember(entry) { entry.toRoute<CallRoute>() }
    val vm: CallScreenViewModel = xionViewModel { factory: CallScreenViewModel.Factory -> createViewModel(route, factory) }
    // The State objects are kept as well as the delegated values, because onUidChosen reads them
    // when a uid is picked, not during composition.
    val callState = vm.call.collectAsStateWithLifecycle()
    val uiState = vm.ui.collectAsStateWithLifecycle()
    val call by callState
    val ui by uiState
    val mic by vm.mic.collectAsStateWithLifecycle()

    // Close, invite and chat requests of the view model navigate from here.
    LaunchedEffect(vm) { vm.events.collect(CallScreenEventCollector(nav, entry)) }
    // Collects the entry's saved-state value under this key, starting from null. Each emission
    // goes to CallScreenInviteResultCollector with the entry and the view model.
    LaunchedEffect(entry) {
        entry.savedStateHandle.getStateFlow<Boolean?>("call_invite_result", null).collect(CallScreenInviteResultCollector(entry, vm))
    }

    // Keyed on vm, this runs once per view-model instance. It starts the call only while
    // needsStart is true, so recompositions do not start it again.
    LaunchedEffect(vm) {
        if (vm.needsStart) vm.start(true)
    }

    // Remembered per vm, so the lambda keeps its identity across recompositions and the actions
    // built from it stay stable.
    val onCamera = remember(vm) { { vm.enableVideo() } }
    val onMinimize = remember(vm) { { vm.minimize() } }
    // System back minimizes the call; it does not leave it.
    BackHandler(onBack = onMinimize)

    // The user-card view model under a fixed key, shared by tile chat opening and the profile
    // dialog's write action.
    val cards = xionViewModel<UserCardViewModel>(key = "call-screen-write")
    val scope = rememberCoroutineScope()
    // Id of the user whose profile card is open; null means no card. The card below is shown
    // exactly while this is non-null.
    val profileId = remember { mutableStateOf<String?>(null) }
    val title = callTitle(call, route)

    // Runs when the screen enters or leaves composition or vm changes.
    DisposableEffect(vm) { vm.markOpened(); disposeWith(vm) }

    val onNoticeClearance = remember(vm) { vm::setNoticeClearance }
    // Built once per vm, scope and cards. The writeTo and openProfile lambdas capture the
    // remembered profileId holder, so later writes through them still reach the live state.
    val actions = remember(vm, scope, cards) {
        CallScreenActions(
            minimize = vm::minimize,
            invite = vm::invite,
            toggleDiagram = vm::toggleDiagram,
            closeDiagram = vm::closeDiagram,
            focus = vm::focus,
            unfocus = vm::unfocus,
            openParticipant = vm::openParticipant,
            closeParticipant = vm::closeParticipant,
            muteParticipant = vm::muteParticipant,
            setParticipantVolume = vm::setParticipantVolume,
            resetParticipantVolumes = vm::resetParticipantVolumes,
            setScreenClickMarkers = vm::setScreenClickMarkers,
            kickParticipant = vm::kickParticipant,
            switchCamera = vm::switchCamera,
            reinvite = vm::reinvite,
            toggleMute = vm::toggleMute,
            onSound = vm::onSoundTap,
            openAudioPicker = vm::openAudioPicker,
            closeAudioPicker = vm::closeAudioPicker,
            chooseAudio = vm::chooseAudioDevice,
            onCamera = onCamera,
            toggleHold = vm::toggleHold,
            leave = vm::leave,
            acceptWaiting = vm::acceptWaiting,
            declineWaiting = vm::declineWaiting,
            addWaiting = vm::addWaiting,
            returnHeld = vm::returnHeld,
            setMore = vm::setMoreOpen,
            dismissPeerNotice = vm::dismissPeerNotice,
            openChat = vm::openChat,
            // Writing to a participant opens the direct chat with them.
            writeTo = { tile -> onParticipantClick(vm, scope, cards, tile) },
            openProfile = { id -> onProfileSelected(vm, profileId, id) },
            openDevices = vm::openDevices,
            screenShare = vm::onScreenShareTap,
        )
    }

    // extraOverlay is true while the profile card is open. CallScreenContent counts it as an open
    // overlay, so the chrome stays shown.
    CallScreenContent(
        route = route,
        title = title,
        call = call,
        ui = ui,
        mic = mic,
        actions = actions,
        extraOverlay = profileId.value != null,
        onNoticeClearance = onNoticeClearance,
    )

    // Shown while ui.devicesOpen is set. Each device callback passes the chosen id, possibly null,
    // to the matching vm method.
    if (ui.devicesOpen) {
        CallDevicesDialog(
            state = ui.devices,
            cameraOn = call.cameraOpen,
            onMicrophone = remember(vm) { { id: String? -> vm.chooseMicrophone(id) } },
            onSpeaker = remember(vm) { { id: String? -> vm.chooseSpeaker(id) } },
            onCamera = remember(vm) { { id: String? -> vm.chooseCamera(id) } },
            onDismiss = remember(vm) { vm::closeDevices },
        )
    }

    // The screen picker is shown while the view model holds a non-null list of sources. Choosing
    // or dismissing goes straight to the view model.
    ui.screenSources?.let { sources ->
        ScreenSourceDialog(
            sources = sources,
            onChoose = remember(vm) { vm::startScreenShare },
            onDismiss = remember(vm) { vm::closeScreenPicker },
        )
    }

    // The profile dialog stays up while profileId is non-null; dismissing clears it. Writing to the
    // person opens the direct chat; another call cannot start from inside this one.
    profileId.value?.let { id ->
        UserCardDialog(
            userId = id,
            onDismiss = { profileId.value = null },
            onWrite = { uid -> onUidChosen(scope, callState, uiState, cards, vm, uid) },
            onCall = alreadyInCallHandler(vm),
        )
    }
}

/**
 * The call screen's body: wallpaper or the direct call's video, the header, the stage with its
 * banners, notices, waiting and held calls, the controls (hidden after a pause where
 * [chromeCanHide] allows, back on the next touch) and the participant sheet. [extraOverlay] is an
 * overlay of the caller (the profile card) that keeps the chrome shown; [chromeOverride] and
 * [hintOverride] pin the chrome and its hint.
 */
@Composable
fun CallScreenContent(
    route: CallRoute,
    title: String,
    call: CallEngineState,
    ui: CallScreenUi,
    mic: MicState,
    actions: CallScreenActions,
    extraOverlay: Boolean = false,
    chromeOverride: Boolean? = null,
    hintOverride: Boolean? = null,
    onNoticeClearance: (Dp) -> Unit = ::ignoreClearance,
    wallpaper: @Composable () -> Unit = { CallWallpaper(Modifier.fillMaxSize()) },
) {
    // Everything below is recomputed from call and ui on each composition; only the remembered
    // holders keep values across recompositions.
    val direct = isDirectView(call, route.direct)
    // The call counts as answered once the engine has recorded when talking started.
    val answered = call.talkStartedAt != null
    // Held covers both sides: this side put the call on hold, or the peer did.
    val held = call.onHold || call.heldByPeer
    val tiles = callTiles(call, ui.myAvatarUrl, ui.myUserId)
    val video = hasAnyVideo(tiles)
    // Only a direct view has a single peer; it is taken as the first in the engine's list.
    val directPeer = if (direct) call.peers.firstOrNull() else null
    // Avatar and peer id supplied by the UI state win over the engine peer's values.
    val directAvatar = ui.directAvatarUrl ?: directPeer?.avatarUrl
    val directPeerUserId = ui.directPeerUserId ?: directPeer?.userId
    // Whether the pip and the main direct video have traded places. It is toggled by a pip tap and
    // reset by the sheet's fullscreen action.
    val swapped = remember { mutableStateOf(false) }
    // Video roles exist only in a direct call with video; null selects the wallpaper background
    // and the audio or group stage.
    val roles = if (direct && video) {
        val (local, remote) = directVideoTiles(tiles, title, directAvatar, directPeerUserId)
        directVideoRoles(local, remote, swappedOf(swapped))
    } else {
        null
    }
    // Ticks are phase-locked to the talk start, so the elapsed time changes exactly on whole
    // seconds of talk.
    val now = rememberSecondTicker(call.talkStartedAt)
    // Direct calls use statusLine and groups use groupStatusLine, both with the current tick.
    val status = if (direct) CallTexts.statusLine(call, nowOf(rememberUpdatedState(now))) else CallTexts.groupStatusLine(call, now)
    val report = CallLinkReport.of(call)
    val banner = netBanner(call, mic, ui.showRestored)

    // The chrome hides after a pause where the call allows it; a touch brings it back.
    val canHide = chromeCanHide(
        ChromeInputs(
            direct = direct,
            video = video,
            answered = answered,
            overlayOpen = extraOverlay || ui.moreOpen || ui.participantId != null || ui.diagramOpen || ui.devicesOpen,
            banner = banner != null,
            held = held,
            waiting = call.waitingCall != null,
            talkBack = rememberTouchExploration(),
        ),
    )
    // Chrome visibility driven by the timer and by touches. touches is a counter whose changes
    // restart the hide timer.
    val shown = remember { mutableStateOf(true) }
    val touches = remember { mutableIntStateOf(0) }
    // Reveals the chrome and bumps the counter, returning the new count. Wrapped in
    // rememberUpdatedState so long-lived pointer handlers call the latest lambda.
    val reveal = rememberUpdatedState { shown.value = true; ++touches.intValue }
    // Only bumps the counter, so the hide delay restarts without changing visibility.
    val onTouch = rememberUpdatedState { ++touches.intValue }
    // Hides immediately, but only when hiding is allowed and no override pins the chrome. canHide
    // is read from the latest composition.
    val hideNow = rememberUpdatedState { if (canHide && chromeOverride == null) shown.value = false }
    // Restarts on each touch or change of canHide, cancelling the pending delay. Example: touches
    // at 0 s and 2 s hide the chrome CHROME_HIDE_MS after the 2 s touch. When hiding is not
    // allowed, the chrome is forced shown and no timer runs.
    LaunchedEffect(touches.intValue, canHide) {
        if (!canHide) {
            shown.value = true
            return@LaunchedEffect
        }
        delay(CHROME_HIDE_MS)
        shown.value = false
    }
    // A non-null override wins over the timer state in both directions.
    val chromeShown = chromeOverride ?: shown.value
    val hint = remember { mutableStateOf(false) }
    // The hint is recomputed from the chrome being hidden and copied into hint on each
    // composition; the hidden bar reads it.
    setHint(hint, rememberChromeHint(!chromeShown, hintOverride))
    // Bounds of the hidden bar's end control, written by hiddenChromeContent and read by
    // ContentTouchHandler during gestures.
    val endBarBounds = remember { mutableStateOf(Rect.Zero) }
    val panelHeight = remember { mutableStateOf(0.dp) }
    val stackHeight = remember { mutableStateOf(0.dp) }
    // While the chrome is shown, the inset is the measured controls height plus 16 dp; hidden, it
    // is 0. Example: a 180 dp panel gives 196 dp. The stage, the pip and the bottom stack all pad
    // by this value.
    val bottomInset = rememberUpdatedState(if (chromeShown) panelHeightOf(panelHeight) + 16.dp else 0.dp)
    // Tile id to on-screen bounds, filled through onParticipantBounds. A tile can open its sheet
    // only while it has an entry here.
    val participantAnchors = remember { mutableStateMapOf<String, IntRect>() }
    val localDensity = LocalDensity.current
    // Notices of the app keep clear of the controls and of the stack above them.
    val reportClearance = rememberUpdatedState(onNoticeClearance)
    // Keyed on Unit, so the flow is set up once. snapshotFlow re-reads the inset and stack-height
    // states whenever they change. The collector calls the current callback through
    // reportClearance, so a new onNoticeClearance does not restart the effect.
    LaunchedEffect(Unit) {
        snapshotFlow { callNoticeClearance(bottomInsetOf(bottomInset), stackHeightOf(stackHeight)) }
            .collect(ReportClearanceCollector(reportClearance))
    }

    // Both touch handlers are keyed on chromeOverride and restart when it changes. They share
    // shown, reveal and onTouch with the timer above.
    Box(
        Modifier
            .fillMaxSize()
            .background(CallColors.background)
            .pointerInput(chromeOverride) {
                awaitEachGesture { with(ContentTouchHandler(chromeOverride, shown, endBarBounds, reveal, onTouch)) { handle() } }
            }
            .pointerInput(chromeOverride) { awaitPointerEventScope { awaitChromeTouch(chromeOverride, shown, reveal, onTouch) } },
    ) {
        // Without direct video roles the wallpaper fills the background; otherwise the main direct
        // video does.
        if (roles == null) {
            wallpaper()
        } else {
            DirectVideoMain(
                roles.main,
                held || ui.diagramOpen,
                Modifier.fillMaxSize().pointerInput(Unit) { hideNowOnTapSecondary(hideNow) },
                directPeer?.userId?.takeIf { roles.main.id != LOCAL_TILE_ID }?.let { id -> { actions.openParticipant(id) } },
            )
        }
        // The header fades with the chrome; the stage takes all remaining height.
        Column(Modifier.fillMaxSize()) {
            AnimatedVisibility(visible = chromeShown, enter = fadeIn(), exit = fadeOut()) {
                headerContent(title, status, report, ui, direct, mic, actions, answered, call, route, directPeer, directAvatar, video)
            }
            // BoxWithConstraints lets callStageContent read the stage's maxHeight and maxWidth.
            BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
                callStageContent(
                    roles, hideNow, direct, answered, call, held, ui, directPeer, title, directAvatar, directPeerUserId, actions,
                    tiles, localDensity, chromeShown, bottomInset, swapped, participantAnchors, banner, report, stackHeight, video,
                    panelHeight, hintOf(hint), endBarBounds,
                )
            }
        }
        // The participant card opens over the stage, anchored to the tile that was clicked.
        ui.participantId?.let { id -> tiles.firstOrNull { it.id == id } }?.let { sheetTile ->
            val sheetPeer = call.peers.firstOrNull { it.userId == sheetTile.id }
            // Mute and kick are offered only for tiles that match an engine peer and when
            // canModerateParticipant allows it for that peer.
            val moderate = sheetPeer != null && canModerateParticipant(call, sheetPeer.userId)
            // Drawn only while participantId names a tile that still exists; if the tile is gone,
            // nothing is drawn.
            ParticipantSheet(
                tile = sheetTile,
                link = sheetPeer?.let { CallLinkReport.legOf(call, it).grade } ?: report.selfGrade,
                onWrite = { actions.closeParticipant(); actions.writeTo(sheetTile) },
                onFullscreen = { openParticipantFullscreen(actions, direct, sheetTile, swapped) },
                onProfile = { actions.openProfile(sheetTile.userId ?: sheetTile.id) },
                onDismiss = actions.closeParticipant,
                anchor = participantAnchors[sheetTile.id],
                onMuteParticipant = if (moderate) { { actions.muteParticipant(sheetTile.id) } } else null,
                onKickParticipant = if (moderate) { { actions.kickParticipant(sheetTile.id) } } else null,
                volume = call.participantVolumes[sheetTile.id] ?: 1f,
                onVolume = sheetPeer?.let { peer -> { volume: Float -> applyPeerVolume(actions, peer, volume) } },
            )
        }
    }
}

/**
 * Picks the two tiles of a direct video call. first throws when no tile is local, so the list must
 * hold the local tile. The remote is the first non-local tile with no pending value. Failing that,
 * a placeholder with id "peer", marked speaking, is used. The remote is always renamed to the call
 * title, and its avatar falls back to the given one.
 */
fun directVideoTiles(
    tiles: List<CallTile>,
    title: String,
    avatarUrl: String?,
    peerUserId: String? = null,
): Pair<CallTile, CallTile> {
    val local = tiles.first { it.isLocal }
    val remote = tiles.firstOrNull { !it.isLocal && it.pending == null }
        ?: CallTile("peer", title, avatarUrl = avatarUrl, speaking = true, userId = peerUserId)
    return local to remote.copy(
        name = title,
        avatarUrl = remote.avatarUrl ?: avatarUrl,
    )
}

/**
 * Whether the chrome-tap hint should be visible. Each time the chrome gets [hidden] the hint is
 * shown while it has been shown fewer than two times so far, counted in prefs. A non-null
 * [override] takes precedence over the stored counter.
 */
@Composable
private fun rememberChromeHint(hidden: Boolean, override: Boolean?): Boolean {
    val internal = remember { mutableStateOf(false) }
    // Runs on every change of hidden and returns early when the chrome is shown. internal then
    // keeps its value, but only the hidden bar draws the hint. Example: the first hide sees 0 and
    // stores 1; the second sees 1 and stores 2; from the third on, seen is 2 and the hint stays
    // off.
    LaunchedEffect(hidden) {
        if (!hidden) return@LaunchedEffect
        val prefs = AppDirs.prefs("call_screen")
        val seen = prefs.getInt("chrome_hint_shown", 0)
        internal.value = seen < 2
        if (internal.value) {
            prefs.edit().putInt("chrome_hint_shown", seen + 1).apply()
        }
    }
    return override ?: internal.value
}

/** Touch exploration is reported as off. */
@Composable
private fun rememberTouchExploration(): Boolean {
    return false
}

/**
 * Current wall-clock instant that advances (recomposes) every second, phase-locked to [anchor].
 */
@Composable
private fun rememberSecondTicker(anchor: Instant?): Instant =
    produceState(initialValue = Instant.now(), anchor) {
        while (true) {
            val nowMs = System.currentTimeMillis()
            // The double modulo keeps the phase in 0..999 even when now is before the anchor and
            // the remainder is negative. Example: anchor ending in 250 ms, now ending in 900 ms
            // gives phase 650, a 351 ms delay, and a wake-up 1 ms past the next whole second since
            // the anchor.
            val phaseMs = if (anchor != null) {
                val a = anchor.toEpochMilli()
                ((nowMs - a) % 1000 + 1000) % 1000
            } else nowMs % 1000
            delay(1000 - phaseMs + 1) // +1ms → land just after the boundary
            value = Instant.now()
        }
    }.value

/** The back-stack entry right below [entry]; null when [entry] is the bottom one or not on the stack. */
fun NavHostController.entryBelow(entry: NavBackStackEntry): NavBackStackEntry? {
    val stack = currentBackStack.value
    // An index of 0 (the bottom entry) or -1 (not found) both yield null.
    val index = stack.indexOfFirst { it.id == entry.id }
    return if (index > 0) stack[index - 1] else null
}

/** Pops the back stack down to and including [entry]; does nothing when [entry] isn't on it. */
fun NavHostController.popEntry(entry: NavBackStackEntry) {
    // Without this check the loop below would pop the whole stack looking for an entry that is not
    // there.
    if (currentBackStack.value.none { it.id == entry.id }) return
    while (true) {
        // top is captured before each pop, so the comparison checks the entry just removed. The
        // loop ends once it was the target or when popBackStack reports nothing popped.
        val top = currentBackStackEntry ?: return
        var popped = false
        popBackStack().also { popped = it }
        if (!popped || top.id == entry.id) break
    }
}

// Accessors for the state holders used by the call screen content and its remember helpers.
internal fun onTouchOf(onTouch: State<() -> Int>): () -> Int = onTouch.value

internal fun revealOf(reveal: State<() -> Int>): () -> Int = reveal.value

internal fun hideNowOf(hideNow: State<() -> Unit>): () -> Unit = hideNow.value

internal fun endBarBoundsOf(endBarBounds: MutableState<Rect>): Rect = endBarBounds.value

private fun setEndBarBounds(endBarBounds: MutableState<Rect>, rect: Rect) {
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
 * Paired with markOpened: the view model is marked closed when the screen leaves composition or vm
 * changes.
 */
private fun DisposableEffectScope.disposeWith(vm: CallScreenViewModel): DisposableEffectResult =
    onDispose { vm.markClosed() }

/**
 * Closes the sheet first, then opens the chat in the screen's coroutine scope. A
 * rememberCoroutineScope job is cancelled when the screen leaves composition.
 */
private fun onParticipantClick(
    vm: CallScreenViewModel,
    scope: CoroutineScope,
    cards: UserCardViewModel,
    tile: CallTile,
) {
    vm.closeParticipant()
    scope.launch { TileChatOpener(cards, tile, vm).openDirectChat() }
}

/**
 * Closes the participant sheet before the profile card opens, so the two never show together.
 */
private fun onProfileSelected(vm: CallScreenViewModel, profileId: MutableState<String?>, id: String) {
    vm.closeParticipant()
    profileId.value = id
}

/**
 * Reads call and ui through their State holders, so it sees the values current at the moment a uid
 * is chosen.
 */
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
    scope.launch { UidChatOpener(cards, uid, vm, tile).openDirectChat() }
}

/**
 * Both arguments of the profile dialog's call action are ignored; the view model is only told a
 * call is already running.
 */
private fun alreadyInCallHandler(vm: CallScreenViewModel): (String, Boolean) -> Unit = { _, _ ->
    vm.alreadyInCall()
}

/**
 * Default clearance callback that discards the value.
 */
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
        // Remembered on everything it captures. The chat route uses the engine's room and falls
        // back to the route's room when that is null.
        remember(actions, call, route, title, directPeer, directAvatar) {
            {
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
    // canReturn uses the same connected condition as openChat; shadowText is set when video lies
    // under the header.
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
        shadowText = video,
        canReturn = answered || call.peers.isNotEmpty(),
    )
}

/**
 * Opens the sheet only for tiles whose bounds were reported, so the sheet always has an anchor.
 */
private fun onParticipantTileClick(
    participantAnchors: SnapshotStateMap<String, IntRect>,
    actions: CallScreenActions,
    tile: CallTile,
) {
    if (participantAnchors[tile.id] != null) {
        actions.openParticipant(tile.id)
    }
}

/**
 * Null bounds mean the tile left the layout: its anchor is dropped, and a sheet open for it is
 * closed.
 */
private fun onParticipantBounds(
    participantAnchors: SnapshotStateMap<String, IntRect>,
    ui: CallScreenUi,
    actions: CallScreenActions,
    id: String,
    bounds: IntRect?,
) {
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
    // mine is true when this side put the call on hold, false when only the peer did.
    HoldBanner(
        mine = call.onHold,
        group = !direct,
        modifier = Modifier.padding(top = 4.dp),
    )
}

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
    // Example: a 700 dp stage, 196 dp inset and 96 dp reserve give 408 dp. A 300 dp stage gives 8
    // dp, which is raised to 140 dp.
    val panelHeight = panelSlot.coerceIn(140.dp, 520.dp)
    LinkDiagramCard(
        report, panelHeight, actions.closeDiagram,
        Modifier
            .padding(top = 8.dp)
    )
}

/**
 * Converts the stack's pixel height to dp with the receiver density; the result feeds the notice
 * clearance.
 */
private fun Density.updateStackHeight(stackHeight: MutableState<Dp>, size: IntSize) {
    setStackHeight(stackHeight, size.height.toDp())
}

/**
 * Notices slide in from half their own height below.
 */
private fun halfValue(it: Int): Int = it / 2

private fun halfValueOnExit(it: Int): Int = it / 2

@Composable
private fun peerNoticeContent(
    ui: CallScreenUi, actions: CallScreenActions, animatedVisibilityScope: AnimatedVisibilityScope,
) {
    // Keeps the last shown notice, so the card still has content while it animates out.
    val notices = remember { arrayOfNulls<PeerNotice>(1) }
    // Only a non-null notice replaces the stored one; a cleared notice leaves the last one in
    // place.
    ui.peerNotice?.also { notices[0] = it }
    val notice = notices[0]
    if (notice != null) PeerNoticeCard(notice, actions.dismissPeerNotice, Modifier.padding(bottom = 8.dp))
}

@Composable
private fun RowScope.returnToConversationLabel(h: HeldCall) {
    // A fixed label followed by the held call's title.
    Text("Вернуться к разговору: ${h.title}")
}

/**
 * The controls slide by their full height, entering and leaving off the bottom edge.
 */
private fun identity(it: Int): Int = it

private fun identityOnExit(it: Int): Int = it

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
    // The size modifier writes the panel height that bottomInset is computed from.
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
    // The end control reports its bounds, which the screen's touch handler receives through
    // endBarBounds.
    HiddenChromeBar(hint, actions.leave, onEndBounds = onBoundsChanged)
}

/**
 * Stage content of the call screen: the direct video, direct audio or group stage, the banners and notices on top,
 * the waiting/held call cards and the bottom chrome.
 */
@Composable
private fun BoxWithConstraintsScope.callStageContent(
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
    banner: NetBanner?,
    report: CallLinkReport,
    stackHeight: MutableState<Dp>,
    video: Boolean,
    panelHeight: MutableState<Dp>,
    hint: Boolean,
    endBarBounds: MutableState<Rect>,
) {
    // The stage height is read before any content is placed; the focus layout and the link diagram
    // size from it.
    val stageHeight = maxHeight
    if (roles != null) {
        // No tap catcher here: a catcher would lie over the main video beneath. Taps outside the
        // pip reach the main video, which opens the remote peer's card or hides the chrome.
        roles.pip?.let { tile ->
            DirectPip(
                tile,
                bottomInset.value,
                {
                    // The peer's own tile opens its sheet; otherwise the pip and the main view swap places.
                    if (directPeer?.userId == tile.id) {
                        actions.openParticipant(tile.id)
                    } else {
                        // Toggling swapped makes the next composition pass the new order to
                        // directVideoRoles.
                        swapped.value = !swapped.value
                    }
                },
                actions.switchCamera,
                Modifier.fillMaxSize(),
            )
        }
    } else if (direct) {
        // The third argument is true only before answer, with no peers and no error. The muted
        // flag is suppressed while the call is held.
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
        // The catcher sits under the stage and gets only the taps the stage leaves unhandled. The
        // tap reads hideNow.value at tap time to always call the current hide action.
        Box(Modifier.fillMaxSize().pointerInput(Unit) { detectTapGestures { hideNow.value() } })
        // The bounds callback keeps participantAnchors in step with the tiles on screen.
        CallStage(
            tiles,
            focusedId,
            actions.focus,
            actions.unfocus,
            { tile -> onParticipantTileClick(participantAnchors, actions, tile) },
            actions.switchCamera,
            actions.reinvite,
            Modifier.fillMaxSize(),
            bottomInset.value,
            held,
            { id, bounds -> onParticipantBounds(participantAnchors, ui, actions, id, bounds) },
        )
    }
    // Focus layout applies only in a group call with more than one tile, when the focused id
    // matches a tile. Example: 5 tiles, a 700 dp stage and a 196 dp inset give focusLayout(4,
    // 504f).
    val focus = if (!direct && ui.focusedId != null && tiles.size > 1 && tiles.any { it.id == ui.focusedId }) {
        focusLayout(tiles.size - 1, (stageHeight - bottomInset.value).value)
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
            holdBannerContent(call, direct)
        }
        AnimatedVisibility(
            visible = ui.diagramOpen,
            enter = fadeIn(tween(220)) + expandVertically(tween(220)),
            exit = fadeOut(tween(220)) + shrinkVertically(tween(220)),
        ) {
            linkDiagramContent(direct, call, report, stageHeight, actions, bottomInset, this)
        }
    }
    // The bottom stack sits 8 dp above the inset, and its measured height is stored for the notice
    // clearance.
    Column(
        Modifier
            .align(Alignment.BottomCenter)
            .padding(start = 12.dp, end = 12.dp, bottom = bottomInset.value + 8.dp)
            .onSizeChanged { localDensity.updateStackHeight(stackHeight, it) }
    ) {
        AnimatedVisibility(
            visible = ui.peerNotice != null,
            enter = fadeIn() + slideInVertically { halfValue(it) },
            exit = fadeOut() + slideOutVertically { halfValueOnExit(it) },
        ) {
            peerNoticeContent(ui, actions, this)
        }
        // Adding the waiting call is enabled only when no switch is in progress and no call is
        // already held.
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
                returnToConversationLabel(h)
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
    // Controls and the hidden bar swap on chromeShown: one fades in as the other fades out, over
    // 300 ms.
    AnimatedVisibility(
        visible = chromeShown,
        modifier = Modifier.align(Alignment.BottomCenter),
        enter = fadeIn(tween(300)) + slideInVertically(tween(300)) { identity(it) },
        exit = fadeOut(tween(300)) + slideOutVertically(tween(300)) { identityOnExit(it) },
    ) {
        callControlsContent(this@callStageContent, actions, ui, localDensity, call, video, panelHeight, this)
    }
    AnimatedVisibility(
        visible = !chromeShown,
        modifier = Modifier.align(Alignment.BottomCenter),
        enter = fadeIn(tween(300)),
        exit = fadeOut(tween(300)),
    ) {
        hiddenChromeContent(hint, actions, endBarBounds, this)
    }
}

/**
 * The sheet closes first. A direct call resets the swap to the default arrangement; a group call
 * focuses the tile.
 */
private fun openParticipantFullscreen(actions: CallScreenActions, direct: Boolean, sheetTile: CallTile, swapped: MutableState<Boolean>) {
    actions.closeParticipant()
    if (direct) swapped.value = false else actions.focus(sheetTile.id)
}

/**
 * The volume is keyed by the peer's user id.
 */
private fun applyPeerVolume(actions: CallScreenActions, sheetPeer: CallPeer, volume: Float) {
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
    // Forwards every argument to CallScreenContent unchanged.
    CallScreenContent(route, title, call, ui, mic, actions, extraOverlay, chromeOverride, hintOverride, onNoticeClearance, wallpaper)
}
