package ru.garsario.garsario.feature.calls.screen

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import kotlinx.coroutines.launch
import ru.garsario.garsario.app.di.xionViewModel
import ru.garsario.garsario.app.nav.CallRoute
import ru.garsario.garsario.core.calls.engine.CallEngineState
import ru.garsario.garsario.feature.profile.ui.UserCardDialog
import ru.garsario.garsario.feature.profile.ui.UserCardViewModel
import ru.garsario.garsario.ui.platform.BackHandler

private const val CALL_UI_PREFS = "call_screen"
private const val KEY_HINT_SHOWN = "chrome_hint_shown"
private const val CHROME_ANIM_MS = 300
private val PANEL_GUESS = 250.dp
private val HIDDEN_BAR_H = 84.dp
internal val HEADER_SHADE_H = 180.dp
private const val SWIPE_DISTANCE_DP = 60f
private const val SWIPE_VELOCITY_DP = 300f

/**
 * When an active call belongs to a different room than the route, the engine's room title wins,
 * falling back to the route title if it has none. Example: route room A titled "Team", active call
 * in room B titled "Ops" gives "Ops"; with no active call it gives "Team".
 */
fun callTitle(call: CallEngineState, route: CallRoute): String =
    if (call.active && call.roomId != null && call.roomId != route.roomId) {
        call.roomTitle ?: route.title
    } else {
        route.title
    }

@Composable
fun CallScreen(entry: NavBackStackEntry, nav: NavHostController) {
    // Decoded once per back-stack entry, so the route and the view model factory input stay fixed
    // across recompositions.
    val route = remember(entry) { entry.toRoute<CallRoute>() }
    val vm: CallScreenViewModel = xionViewModel { factory: CallScreenViewModel.Factory -> factory.create(route) }
    val call by vm.call.collectAsStateWithLifecycle()
    val ui by vm.ui.collectAsStateWithLifecycle()
    val mic by vm.mic.collectAsStateWithLifecycle()

    // Room and chat-list requests are not navigated here; they are written as a result into this
    // entry's saved state under RESULT_KEY for the caller to act on.
    LaunchedEffect(vm) {
        vm.events.collect { e ->
            when (e) {
                CallScreenEvent.LeftSession -> Unit
                is CallScreenEvent.OpenRoom ->
                    entry.savedStateHandle[CallMinimizeNavigation.RESULT_KEY] =
                        CallMinimizeNavigation.resultRoom(e.roomId, e.title)
                CallScreenEvent.NavigateChats ->
                    entry.savedStateHandle[CallMinimizeNavigation.RESULT_KEY] =
                        CallMinimizeNavigation.RESULT_ROOM_LIST
                is CallScreenEvent.LaunchInvite ->
                    nav.navigate(
                        InviteInCallRoute(
                            currentRoomId = e.currentRoomId,
                            currentPeerIds = e.currentPeerIds,
                            allowGroup = false,
                        ),
                    )
            }
        }
    }
    // Invite results come back through this entry's saved state from the invite screen.
    LaunchedEffect(entry) {
        entry.savedStateHandle.getStateFlow<Any?>("call_invite_result", null).collect { raw ->
            val handled = CallInviteResultHandler.handleRawResult(raw) { type, id, started, missed ->
                vm.invite(type = type, id = id, started = started, missed = missed)
            }
            // Cleared only after a successful handle, so a result is not applied twice when this
            // effect restarts; values the handler rejects stay in place.
            if (handled) entry.savedStateHandle.remove<Any>("call_invite_result")
        }
    }

    LaunchedEffect(vm) {
        // Runs once per view model, and only when needsStart is set, so reopening an existing call
        // does not start it again.
        if (vm.needsStart) vm.start(true)
    }

    // Callbacks are remembered against vm so their identity stays stable and CallScreenActions
    // does not change on every recomposition.
    val onCamera = remember(vm) { { vm.enableVideo() } }
    val onMinimize = remember(vm) { { vm.minimize() } }
    // Back minimizes the call instead of leaving it.
    BackHandler(onBack = onMinimize)

    // A separately keyed card view model for this screen.
    val cards = xionViewModel<UserCardViewModel>(key = "call-screen-write")
    val scope = rememberCoroutineScope()
    var profileId by remember { mutableStateOf<String?>(null) }
    val title = callTitle(call, route)

    // Runs when the screen leaves composition or vm changes.
    DisposableEffect(vm) {
        onDispose { vm.onScreenClosed() }
    }

    val onNoticeClearance = remember(vm) { vm::setNoticeClearance }
    val onMinimizeRef = remember(vm) { vm::minimize }
    val onInvite = remember(vm) { vm::invite }
    val onToggleDiagram = remember(vm) { vm::toggleDiagram }
    val onCloseDiagram = remember(vm) { vm::closeDiagram }
    val onFocus = remember(vm) { vm::focus }
    val onUnfocus = remember(vm) { vm::unfocus }
    val onOpenParticipant = remember(vm) { vm::openParticipant }
    val onCloseParticipant = remember(vm) { vm::closeParticipant }
    val onMuteParticipant = remember(vm) { vm::muteParticipant }
    val onSetParticipantVolume = remember(vm) { vm::setParticipantVolume }
    val onResetParticipantVolumes = remember(vm) { vm::resetParticipantVolumes }
    val onSetScreenClickMarkers = remember(vm) { vm::setScreenClickMarkers }
    val onKickParticipant = remember(vm) { vm::kickParticipant }
    val onSwitchCamera = remember(vm) { vm::switchCamera }
    val onReinvite = remember(vm) { vm::reinvite }
    val onToggleMute = remember(vm) { vm::toggleMute }
    val onSoundTap = remember(vm) { vm::onSoundTap }
    val onOpenAudioPicker = remember(vm) { vm::openAudioPicker }
    val onCloseAudioPicker = remember(vm) { vm::closeAudioPicker }
    val onChooseAudioDevice = remember(vm) { vm::chooseAudioDevice }
    val onToggleHold = remember(vm) { vm::toggleHold }
    val onLeave = remember(vm) { vm::leave }
    val onAcceptWaiting = remember(vm) { vm::acceptWaiting }
    val onDeclineWaiting = remember(vm) { vm::declineWaiting }
    val onAddWaiting = remember(vm) { vm::addWaiting }
    val onReturnHeld = remember(vm) { vm::returnHeld }
    val onSetMoreOpen = remember(vm) { vm::setMoreOpen }
    val onDismissPeerNotice = remember(vm) { vm::dismissPeerNotice }
    val onOpenChat = remember(vm) { vm::openChat }
    // Opens the participant sheet and loads that user's card in parallel.
    val onTileTapAction = remember(vm, scope, cards) {
        { tile: CallTile ->
            vm.openParticipant(tile.id)
            scope.launch { cards.open(tile.id, scope) }
            Unit
        }
    }
    // The participant sheet is closed before the profile dialog opens, so only one is shown.
    val onProfileTapAction = remember(vm) {
        { id: String ->
            vm.closeParticipant()
            profileId = id
        }
    }
    val onOpenDevices = remember(vm) { vm::openDevices }
    val onScreenShareTap = remember(vm) { vm::onScreenShareTap }

    CallScreenContent(
        route = route,
        title = title,
        call = call,
        ui = ui,
        mic = mic,
        actions =
            CallScreenActions(
                onMinimize = onMinimizeRef,
                onInvite = onInvite,
                onToggleDiagram = onToggleDiagram,
                onCloseDiagram = onCloseDiagram,
                onFocus = onFocus,
                onUnfocus = onUnfocus,
                onOpenParticipant = onOpenParticipant,
                onCloseParticipant = onCloseParticipant,
                onMuteParticipant = onMuteParticipant,
                onSetParticipantVolume = onSetParticipantVolume,
                onResetParticipantVolumes = onResetParticipantVolumes,
                onSetScreenClickMarkers = onSetScreenClickMarkers,
                onKickParticipant = onKickParticipant,
                onSwitchCamera = onSwitchCamera,
                onReinvite = onReinvite,
                onToggleMute = onToggleMute,
                onSoundTap = onSoundTap,
                onOpenAudioPicker = onOpenAudioPicker,
                onCloseAudioPicker = onCloseAudioPicker,
                onChooseAudioDevice = onChooseAudioDevice,
                onCamera = onCamera,
                onToggleHold = onToggleHold,
                onLeave = onLeave,
                onAcceptWaiting = onAcceptWaiting,
                onDeclineWaiting = onDeclineWaiting,
                onAddWaiting = onAddWaiting,
                onReturnHeld = onReturnHeld,
                onSetMoreOpen = onSetMoreOpen,
                onDismissPeerNotice = onDismissPeerNotice,
                onOpenChat = onOpenChat,
                onTileTap = onTileTapAction,
                onProfileTap = onProfileTapAction,
                onOpenDevices = onOpenDevices,
                onScreenShareTap = onScreenShareTap,
            ),
        profileOpen = profileId != null,
        onNoticeClearance = onNoticeClearance,
    ) { }

    // Device picker is shown only while the UI state flags it open.
    if (ui.devicesOpen) {
        CallDevicesDialog(
            devices = ui.devices,
            cameraOpen = call.cameraOpen,
            onChooseMicrophone = remember(vm) { vm::chooseMicrophone },
            onChooseSpeaker = remember(vm) { vm::chooseSpeaker },
            onChooseCamera = remember(vm) { vm::chooseCamera },
            onClose = remember(vm) { vm::closeDevices },
        )
    }

    // A null source list hides the screen-share picker.
    ui.screenSources?.let { sources ->
        ScreenSourceDialog(
            sources = sources,
            onPick = remember(vm) { vm::startScreenShare },
            onClose = remember(vm) { vm::closeScreenPicker },
        )
    }

    // The profile dialog stays up while profileId is non-null; dismissing clears it.
    profileId?.let { id ->
        UserCardDialog(
            userId = id,
            onDismiss = remember { { profileId = null } },
            onChange = { target ->
                scope.launch {
                    // call and ui are read after this suspending check returns, so they reflect
                    // state at that moment.
                    val blocked = vm.isBlocked(target, scope)
                    // A user counts as engaged when already a peer or the caller currently
                    // waiting.
                    val engaged = call.peers.any { it.identity == target } || target == call.waiting?.userId
                    // Privileged targets get the plain card without call controls.
                    if (callUserCardPrivilegedOverride(target, ui.peerPrivileged, vm.myUserId)) {
                        cards.open(target, scope)
                    } else {
                        cards.openForCall(
                            userId = target,
                            allowed = ui.callModLevel,
                            blocked = blocked,
                            myShare = ui.myShareScreen,
                            myMic = ui.myMic,
                            scope = scope,
                            callToggles = callUserCardToggles(ui, engaged, blocked),
                        )
                    }
                }
            },
            onToggle = remember(vm) { { userId: String, on: Boolean -> vm.setUserCardToggle(userId, on) } },
        )
    }
}
