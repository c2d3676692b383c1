/*
 * Builds the whole chat screen in Compose. ChatScreen gets a ChatViewModel for this chat id, plus
 * attach and report view models, and collects their flows. It keeps screen-local state in
 * remembered MutableStates and hands it to the child composables: the open sheet, the open dialog,
 * the emoji toggle, the new-message counter and the bubble anchors. Side work runs in
 * LaunchedEffects keyed so that each restarts only when its inputs change. The layout stacks a top
 * bar, progress, pinned bar, call banner, message list and composer, with sheets and dialogs drawn
 * after it; a child closes them by setting that state back to null.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.dp
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.compose.LifecycleStartEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import ru.garsario.garsario.app.di.xionViewModel
import ru.garsario.garsario.app.nav.ChatInfoRoute
import ru.garsario.garsario.app.nav.ChatRoute
import ru.garsario.garsario.app.nav.FamilySettingsRoute
import ru.garsario.garsario.app.nav.HIGHLIGHT_MESSAGE_KEY
import ru.garsario.garsario.app.nav.openChat
import ru.garsario.garsario.app.shell.ShareInbox
import ru.garsario.garsario.core.push.NotificationTargets
import ru.garsario.garsario.core.theme.LocalAppPalette
import ru.garsario.garsario.feature.chats.data.ChatMessage
import ru.garsario.garsario.feature.games.ChatGamesRoute
import ru.garsario.garsario.feature.chats.ui.media.AttachButton
import ru.garsario.garsario.feature.chats.ui.media.EmojiPanel
import ru.garsario.garsario.feature.chats.ui.media.OutgoingMedia
import ru.garsario.garsario.feature.chats.ui.media.VoiceRecordButton
import ru.garsario.garsario.feature.chats.ui.media.VoiceRecordingBar
import ru.garsario.garsario.feature.chats.ui.media.attach.AttachViewModel
import ru.garsario.garsario.feature.chats.ui.media.attach.CameraButton
import ru.garsario.garsario.feature.chats.ui.media.rememberVoiceRecorder
import ru.garsario.garsario.feature.chats.ui.media.view.gallery.LocalChatGalleryHost
import ru.garsario.garsario.feature.chats.ui.media.voice.VoiceSequenceHost
import ru.garsario.garsario.feature.safety.data.ReportKeys
import ru.garsario.garsario.feature.safety.data.ReportTarget
import ru.garsario.garsario.feature.safety.data.ReportTargetType
import ru.garsario.garsario.feature.safety.ui.ReportFlowHost
import ru.garsario.garsario.feature.safety.ui.ReportViewModel
import ru.garsario.garsario.ui.avatar.UserAvatar
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Button
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.IconButton
import ru.garsario.garsario.ui.motion.LocalUiMotionEnabled
import ru.garsario.garsario.ui.motion.TextButton
import ru.garsario.garsario.ui.platform.dropZone
import ru.garsario.garsario.ui.platform.rememberDropHover

/** Quick reactions offered in a message's action sheet. */
private val QUICK_REACTIONS = listOf("👍", "❤️", "😂", "😮", "😢", "🙏")

/**
 * The chat screen: header with presence and calls, pinned bar, the message feed, the composer
 * with attachments, voice and emoji, and the sheets and dialogs of the message actions.
 */
@Composable
fun ChatScreen(route: ChatRoute, nav: NavHostController, saved: SavedStateHandle? = null) {
    // The key carries the chat id, so each chat gets its own view model in the store and opening
    // another chat never reuses this one's state.
    val vm: ChatViewModel = viewModel(key = "chat:${route.chatId}") {
        // The creator is called with the CreationExtras receiver and its result is cast back to
        // ChatViewModel.
        AssistedChatViewModelCreator { factory -> factory.create(route) }(this) as ChatViewModel
    }
    val attachVm = xionViewModel<AttachViewModel>()
    val reportVm: ReportViewModel = viewModel { ReportViewModelCreator(this) as ReportViewModel }
    // The State holder is kept alongside its value, so effects and derived states read the latest
    // state when they run instead of the snapshot from this composition.
    val stateState = vm.state.collectAsStateWithLifecycle()
    // This composition's snapshot, used for layout and for the keys of the effects below.
    val state = stateState.value
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    val listState = rememberLazyListState()
    // Null means no sheet is open; ChatBubbleActions also receives this holder, so gestures on a
    // bubble can open a sheet directly.
    val sheet = remember { mutableStateOf<ChatSheet?>(null) }
    val dialog = remember { mutableStateOf<ChatDialog?>(null) }
    val showEmoji = remember { mutableStateOf(false) }
    val inputFocus = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    // derivedStateOf over the holder means readers of rowsState, such as snapshotFlow, see a
    // change only when the rows change, not on every other state field.
    val rowsState = remember(vm) { derivedStateOf { stateState.value.rows } }
    // Drives the jump-to-newest badge; any value above zero shows it.
    val newCount = remember { mutableIntStateOf(0) }
    // These two hold the last seen newest message between runs of the newest-message effect, which
    // is keyed only on the id.
    val prevNewestId = remember { mutableStateOf<String?>(null) }
    val prevNewestAt = remember { mutableStateOf<java.time.Instant?>(null) }
    // Shared with ChatBubbleActions as the one map of IntRects keyed by string.
    val anchors = remember { mutableStateMapOf<String, IntRect>() }
    val actions = remember(vm) { ChatBubbleActions(anchors, sheet, vm, dialog) }
    val reportedState = reportVm.hidden.collectAsStateWithLifecycle()
    val messageInfo by vm.messageInfo.collectAsStateWithLifecycle()
    val addPeople by vm.addPeople.collectAsStateWithLifecycle()
    val mentions by vm.mentions.collectAsStateWithLifecycle()
    val notificationTarget = NotificationTargets.pending.collectAsState()
    // Null hides the call picker; true or false opens it for a video or a voice call.
    var callPicker by remember { mutableStateOf<Boolean?>(null) }
    val scheme = MaterialTheme.colorScheme
    // Dark bubbles are picked when the surface luminance is below 0.5; for example, a surface of
    // luminance 0.1 selects the dark set and 0.9 the light one.
    val colors = ChatColors.bubbles(scheme, scheme.surface.luminance() < 0.5f, LocalAppPalette.current)
    // Keyed on the chat id, so the open trace is taken once per chat shown and not on
    // recomposition.
    val openedAt = remember(route.chatId) { ChatOpenTrace.take(route.chatId) }
    val measuredMessages = remember { mutableStateOf(false) }
    // Each finished recording is sent as one OutgoingMedia holding a single attachment.
    val recorder = rememberVoiceRecorder { att -> vm.sendMedia(listOf(OutgoingMedia(listOf(att)))) }
    val dropHover = rememberDropHover()
    // Remembered so that ReportFlowHost receives the same callback on every recomposition.
    val snack = remember(scope, snackbar) { snackCallback(scope, snackbar) }

    // Keyed on the view model only, so the event collector lives as long as this chat's view
    // model.
    LaunchedEffect(vm) {
        collectChatEvents(vm, nav, keyboard, scope, snackbar, listState, rowsState, showEmoji, inputFocus)
    }
    // These watchers restart only when a new list state or view model appears, not when rows
    // change.
    LaunchedEffect(listState, vm) { ChatNearTopWatcher(listState, vm).run() }
    LaunchedEffect(listState) { ChatScrollBottomWatcher(listState, newCount).run() }
    LaunchedEffect(listState) { ChatScrollCadenceWatcher(listState, sheet).run() }
    // It receives holders rather than values, so one long-running collector sees new rows and new
    // report sets.
    LaunchedEffect(listState, vm) { collectVisibleMessages(listState, rowsState, reportedState, vm) }
    LaunchedEffect(openedAt) { reportFirstFrame(openedAt) }
    // Reruns on every new rows list; the state holder and the measured flag are passed so the run
    // can read and record across reruns.
    LaunchedEffect(state.rows) { reportFirstMessages(openedAt, stateState, measuredMessages) }
    // The first message row in this list is the newest message, since the list is drawn reversed;
    // firstOrNull gives null when there are no message rows, and the cast keeps that null.
    val newest = state.rows.firstOrNull { it is ChatRow.Message } as ChatRow.Message?
    LaunchedEffect(newest?.message?.id) {
        // Runs only when the newest id changes, comparing it with the previous id and time held in
        // the states above.
        onNewestMessageChanged(newest, vm, listState, prevNewestId, prevNewestAt, stateState, newCount)
    }
    // Restarts each time the pending notification target changes.
    LaunchedEffect(notificationTarget.value) { openPendingNotificationTarget(notificationTarget, route, vm) }
    // A message openChat hands to this chat while it is open is shown like the route's own.
    LaunchedEffect(saved) {
        // filterNotNull skips both the initial null and the null written back below.
        saved?.getStateFlow<String?>(HIGHLIGHT_MESSAGE_KEY, null)?.filterNotNull()?.collect {
            // The key is cleared before showing, so the same id is not shown again when the flow
            // is collected anew.
            saved[HIGHLIGHT_MESSAGE_KEY] = null
            vm.showMessage(it)
        }
    }
    // Files the shell addresses to this chat while it is open arrive as the inbox empties.
    val shared = ShareInbox.incoming.collectAsStateWithLifecycle().value
    // Reruns when the chat, its read-only flag or the inbox contents change, so files can be
    // attached once the chat becomes writable.
    LaunchedEffect(route.chatId, state.info.readOnly, shared) { attachSharedFiles(route, attachVm, stateState) }
    // Recomputed per rows list; it picks messages with at least one attachment of kind "voice" or
    // "audio".
    val voiceMessages = remember(state.rows) {
        derivedStateOf {
            state.rows.filterIsInstance<ChatRow.Message>().map { it.message }
                .filter { m -> m.attachments.any { it.kind == "voice" || it.kind == "audio" } }
        }
    }
    // Keyed on the filtered list, so a new voice or audio message triggers another run.
    LaunchedEffect(voiceMessages.value) { autoDownloadVoiceMessages(voiceMessages) }
    // Restarts each time recording starts or stops.
    LaunchedEffect(recorder.recording) { EmojiPanelCloser(recorder.recording, showEmoji).run() }
    // Reruns whenever a sheet, a dialog or selection mode opens or closes.
    LaunchedEffect(sheet.value, dialog.value, state.selectionMode) { stopChatIfActive(route, sheet, dialog, stateState) }
    DisposableEffect(route.chatId) { ChatDisposeEffect(route) }
    LifecycleStartEffect(vm) { ChatStopOrDisposeEffect(this, vm) }

    // Report outcomes are shown through this screen's snackbar.
    ReportFlowHost(reportVm, onMessage = snack)
    // Voice notes of this chat play one after another; reported messages are skipped.
    val feed = remember(state.rows) { state.rows.filterIsInstance<ChatRow.Message>().map { it.message } }
    // Ids of messages whose report key is in the reported set; for example, message "m1" is hidden
    // when the key built from ReportTargetType.Message and "m1" is in that set.
    val hidden = remember(feed, reportedState.value) {
        feed.filter { ReportKeys.key(ReportTargetType.Message, it.id) in reportedState.value }.mapTo(HashSet()) { it.id }
    }
    // The sequence host gets the full message feed together with the ids to skip.
    VoiceSequenceHost(route, feed, hidden)
    val quoteScope = vm.quoteScope()
    // The quote context is rebuilt only when the view model or its quote scope changes.
    val quoteContext = remember(vm, quoteScope) { vm.quoteContext(quoteScope) }
    val galleryHost = remember(vm) { ChatGalleryHostImpl(vm) }
    // Quote context and gallery host reach every bubble through composition locals, not through
    // parameters.
    CompositionLocalProvider(
        LocalChatQuoteContext provides quoteContext,
        LocalChatGalleryHost provides galleryHost,
    ) {
        // The drop zone covers the whole screen, and dropped content goes to the attach view model
        // the same way as a paste.
        Box(Modifier.fillMaxSize().then(dropZone(dropHover, "Отпустите, чтобы прикрепить") { attachVm.onClipboard(it) })) {
            Column(Modifier.fillMaxSize()) {
                // The call buttons report a chosen kind through onPickCall, which opens the picker
                // drawn at the end.
                ChatTopBar(vm, state, nav, route, dialog, sheet, onPickCall = { callPicker = it })
                // A thin progress bar shows while a target message is loading or the feed is
                // seeking.
                if (state.loadingTarget || state.seeking) LinearProgressIndicator(Modifier.fillMaxWidth())
                // The close icon opens the unpin confirmation instead of unpinning at once.
                state.shownPin?.let { pin ->
                    PinnedBar(pin, state.pinIndex, state.pins.size, onTap = PinnedBarTapAction(vm)) {
                        dialog.value = ChatDialog.Unpin(pin.message)
                    }
                }
                // Joining uses the kind of call shown in the banner.
                if (state.callBanner) CallBanner(state.callBannerVideo) { vm.startCall(state.callBannerVideo) }
                // weight(1f) gives the list all height left over by the bars and the composer.
                BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
                    // Bubbles may take 78% of the list width in dp; for example, a 400 dp wide
                    // list gives 312.
                    val maxBubble = maxWidth.value * 0.78f
                    MessageList(vm, state, listState, colors, reportedState.value, actions, maxBubble)
                    // Index 0 is the newest row at the bottom of the reversed list, so the badge
                    // scrolls there.
                    if (newCount.intValue > 0) {
                        Badge(
                            Modifier.align(Alignment.BottomEnd).padding(16.dp)
                                .clickable { scope.launch { listState.animateScrollToItem(0) } },
                        ) { Text("↓ ${newCount.intValue}") }
                    }
                    // The snackbar host sits inside the list box, so snackbars appear above the
                    // composer.
                    SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter))
                }
                // The composer is drawn last in the column, below the list.
                BottomArea(vm, state, attachVm, mentions, recorder, showEmoji, inputFocus)
            }
        }
    }

    // Only the forward sheet has its own composable; every other sheet kind goes to MessageSheet.
    when (val s = sheet.value) {
        null -> Unit
        is ChatSheet.Forward -> ForwardSheet(vm.forwardTargets(), onDismiss = { sheet.value = null }) { target ->
            vm.pickForwardTarget(target)
            // The pick is stored in the view model before the forward is submitted with the
            // sheet's message.
            submitForward(vm, s, sheet)
        }
        else -> MessageSheet(vm, state, s, sheet, dialog, reportVm)
    }
    // At most one dialog shows, chosen by the dialog holder.
    ChatDialogs(vm, state, dialog)
    // Message info is shown while the view model holds one, with the zone and current time taken
    // from vm.gw.
    messageInfo?.let { ui ->
        MessageInfoScreen(ui, colors, vm.gw.zone(), java.time.Instant.ofEpochMilli(vm.gw.nowMs()), CloseMessageInfoAction(vm))
    }
    // Both overlays show only while their state is non-null.
    addPeople?.let { s -> AddPeopleDialog(vm, s) }
    callPicker?.let { video -> SelectedCallPicker(vm, video, onClose = { callPicker = null }) }
}

/**
 * Header of the chat: the title opens chat info, and the subtitle and action icons depend on
 * selection mode and on what the chat allows.
 */
@Composable
private fun ChatTopBar(
    vm: ChatViewModel,
    state: ChatUiState,
    nav: NavHostController,
    route: ChatRoute,
    dialog: MutableState<ChatDialog?>,
    sheet: MutableState<ChatSheet?>,
    onPickCall: (Boolean) -> Unit,
) {
    val info = state.info
    var menu by remember { mutableStateOf(false) }
    // The first match wins: the selection count beats typing, typing beats presence, and presence
    // beats the member count; for example, a group where someone is typing shows the typing text
    // even with five members.
    val subtitle = when {
        state.selectionMode -> "Выбрано: ${state.selectedCount}"
        state.typing != null -> state.typing
        state.presence != null -> state.presence
        // The member count is shown only for non-direct chats with a count above zero.
        !info.direct && state.membersCount > 0 -> "Участников: ${state.membersCount}"
        else -> null
    }
    // Shared by the title tap and the menu item, so both open the same info route.
    val openInfo = {
        nav.navigate(
            ChatInfoRoute(info.chatId, info.title, info.peerId, info.type, info.systemKey, info.avatarUrl, info.familyId, info.isSelf),
        )
    }
    // actionCount mirrors the icons drawn in actions below: 2 in selection mode, otherwise 1 for
    // the menu, plus 2 for calls, 1 for games and 1 for family settings; for example, a writable
    // direct chat with calls gives 1+2+1 = 4. Change both places together.
    ChatHeader(
        title = info.title,
        subtitle = subtitle,
        subtitleColor = if (state.typing != null) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
        onTitle = openInfo,
        titleActionLabel = "О чате",
        actionCount = if (state.selectionMode) 2 else 1 + (if (info.canCall) 2 else 0) +
            (if (info.direct && !info.readOnly && !info.isSelf) 1 else 0) + (if (info.isFamilyHub) 1 else 0),
        back = {
            if (state.selectionMode) IconButton(ExitSelectionAction(vm), content = ComposableSingletonsChatScreen.cancelSelectionIcon)
            else IconButton({ nav.popBackStack() }, content = ComposableSingletonsChatScreen.arrowBackIcon)
        },
        avatar = { UserAvatar(url = info.avatarUrl, name = info.title, size = 40.dp, userId = info.peerId) },
        actions = {
        if (state.selectionMode) {
            // Forward with no message forwards the current selection.
            IconButton({ sheet.value = ChatSheet.Forward(null) }, content = ComposableSingletonsChatScreen.forwardIcon)
            // The delete plan is computed on tap from the current selection; the icon is disabled
            // while nothing selected can be deleted.
            IconButton(
                { dialog.value = ChatDialog.DeleteSelected(vm.deletePlan()) },
                enabled = state.canDeleteSelected,
                content = ComposableSingletonsChatScreen.deleteIcon,
            )
        } else {
            // Games appear only in a writable direct chat with another user, which is the same
            // condition counted above.
            if (info.direct && !info.readOnly && !info.isSelf) {
                IconButton(
                    { nav.navigate(ChatGamesRoute(info.chatId, info.title, info.peerId, info.canCall)) },
                    content = ComposableSingletonsChatScreen.gameDiceIcon,
                )
            }
            // Settings are shown only for a family hub and navigate with its family id.
            if (info.isFamilyHub) {
                IconButton(
                    { nav.navigate(FamilySettingsRoute(info.familyId!!, info.title)) },
                    content = ComposableSingletonsChatScreen.settingsIcon,
                )
            }
            // A plain press starts the call at once; the second handler opens the picker only when
            // group calls are allowed and otherwise does nothing.
            if (info.canCall) {
                SelectableCallButton(XionIcons.call, "Позвонить", { vm.startCall(false) }, { if (info.canGroupCall) onPickCall(false) })
                SelectableCallButton(XionIcons.videocam, "Видеозвонок", { vm.startCall(true) }, { if (info.canGroupCall) onPickCall(true) })
            }
            // The Box anchors the dropdown to the overflow button.
            Box {
                IconButton({ menu = true }) { Icon(XionIcons.moreVert, "Ещё") }
                DropdownMenu(menu, onDismissRequest = { menu = false }) {
                    // Pin and mute apply only to chats that are in the chat list.
                    if (state.inChatList) {
                        // Each item closes the menu before running its action.
                        DropdownMenuItem(
                            text = { Text(if (state.pinned) "Открепить чат" else "Закрепить чат") },
                            onClick = { menu = false; TogglePinnedAction(vm)() },
                        )
                        DropdownMenuItem(
                            text = { Text(if (state.muted) "Включить звук" else "Без звука") },
                            onClick = { menu = false; ToggleMutedAction(vm)() },
                        )
                    }
                    // Shown only when the chat allows adding people.
                    if (info.canAddPeople) {
                        DropdownMenuItem(text = { Text("Добавить участников") }, onClick = { menu = false; OpenAddPeopleAction(vm)() })
                    }
                    // Always present, so the menu is never empty.
                    DropdownMenuItem(text = { Text("О чате") }, onClick = { menu = false; openInfo() })
                }
            }
        }
    },
    )
}

/**
 * Bar for the pinned message shown; index is zero-based and shown one-based, for example index 1
 * of 3 reads as the second of three, and a single pin gets a plain title.
 */
@Composable
private fun PinnedBar(pin: PinnedMessage, index: Int, count: Int, onTap: () -> Unit, onUnpin: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClickLabel = "Перейти к закреплённому", onClick = onTap)
            .background(MaterialTheme.colorScheme.surfaceVariant).padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(XionIcons.pushPin, null, Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1f)) {
            Text(
                if (count > 1) "Закреплённое ${index + 1} из $count" else "Закреплённое сообщение",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.primary,
            )
            // The preview is cut to one line with an ellipsis.
            Text(ChatPins.preview(pin.message), maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        IconButton(onUnpin) { Icon(XionIcons.close, "Открепить") }
    }
}

/**
 * Banner for a call in progress; the icon and text follow the video flag, and the button runs
 * onJoin.
 */
@Composable
private fun CallBanner(video: Boolean, onJoin: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.primaryContainer).padding(horizontal = 12.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(if (video) XionIcons.videocam else XionIcons.call, null)
        Spacer(Modifier.width(8.dp))
        Text(if (video) "Идёт видеозвонок" else "Идёт звонок", Modifier.weight(1f))
        TextButton(onJoin) { Text("Присоединиться") }
    }
}

/**
 * The message feed: a spinner or an empty note while there is nothing to show, otherwise a
 * reversed LazyColumn whose rows fade in only when new.
 */
@Composable
private fun MessageList(
    vm: ChatViewModel,
    state: ChatUiState,
    listState: LazyListState,
    colors: BubbleColors,
    reported: Set<String>,
    actions: BubbleActions,
    maxBubbleWidth: Float,
) {
    val rows = state.rows
    // Keys of every row seen in earlier lists of this composition; it is never cleared while the
    // list stays composed.
    val seen = remember { HashSet<String>() }
    // For example, first rows [a, b] give no fresh keys and seen becomes {a, b}; next rows [c, a,
    // b] give fresh {c}.
    val fresh = remember(rows) {
        val keys = rows.map { it.key }
        // The first filled list is the history, not news: nothing of it fades in.
        val out = if (seen.isEmpty()) emptySet() else keys.filterTo(HashSet()) { it !in seen }
        // Added only after fresh is computed, so the current rows are compared against earlier
        // lists alone.
        seen.addAll(keys)
        out
    }
    // The spinner shows only while loading with no rows yet; once rows exist they are shown during
    // later loads.
    if (state.loading && rows.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { OlderLoader() }
        return
    }
    // The empty note waits until the latest messages have stopped loading.
    if (!state.hasMessages && !state.loadingLatest) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Note("Сообщений пока нет") }
        return
    }
    // The signed-in user's id falls back to an empty string when there is no user.
    val item = MessageListItem(
        rows, LocalUiMotionEnabled.current, fresh, colors, state, reported, listState,
        state.selectionMode, actions, state.me?.id.orEmpty(), maxBubbleWidth,
    )
    // With reverseLayout, index 0 sits at the bottom, so rows are ordered newest first.
    LazyColumn(Modifier.fillMaxSize(), state = listState, reverseLayout = true) {
        // Row keys keep item identity and scroll position when rows are inserted, and the content
        // type by class name lets only rows of the same kind reuse each other's layout.
        items(
            count = rows.size,
            key = MessageListKeyAt({ (it as ChatRow).key }, rows),
            contentType = MessageListContentTypeAt({ it::class.simpleName }, rows),
        ) { index -> item(this, index) }
    }
}

/**
 * The area below the feed: nothing in selection mode, a note for read-only chats, an unblock
 * button for a blocked peer, otherwise the composer.
 */
@Composable
private fun BottomArea(
    vm: ChatViewModel,
    state: ChatUiState,
    attachVm: AttachViewModel,
    mentions: MentionsState,
    recorder: ru.garsario.garsario.feature.chats.ui.media.VoiceRecorderState,
    showEmoji: MutableState<Boolean>,
    inputFocus: FocusRequester,
) {
    val info = state.info
    // Each branch returns early, so the composer is not drawn in those three cases.
    when {
        state.selectionMode -> return
        info.readOnly -> {
            Box(Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
                Note("В этот чат нельзя писать")
            }
            return
        }
        state.peerBlocked -> {
            Box(Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
                Button(BottomAreaUnblockPeer(vm), content = ComposableSingletonsChatScreen.unblockText)
            }
            return
        }
    }
    Column(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp)) {
        val editing = state.editing
        val reply = state.replyTo
        if (editing != null || reply != null) {
            // When both are set, editing wins over reply for the banner above the field.
            val m = editing ?: reply!!
            Row(Modifier.fillMaxWidth().padding(bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f).padding(horizontal = 8.dp)) {
                    // A reply names its sender, or a generic word when the name is blank.
                    Text(
                        if (editing != null) "Редактирование" else "Ответ: ${m.senderName.ifBlank { "сообщение" }}",
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.primary,
                    )
                    Text(ChatPins.preview(m), maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                // Cancel ends the edit or the reply, whichever the banner shows.
                if (editing != null) IconButton(BottomAreaCancelEdit(vm), content = ComposableSingletonsChatScreen.cancelEditIcon)
                else IconButton(BottomAreaCancelReply(vm)) { CancelReplyIcon() }
            }
        }
        // Mention suggestions are asked for only after the member list has loaded.
        val results = if (mentions.loaded) vm.mentionResults() else emptyList()
        if (results.isNotEmpty()) {
            // The suggestion list is capped at 240 dp.
            Column(Modifier.fillMaxWidth().heightIn(max = 240.dp)) {
                // Remembered per view model, so every suggestion shares one pick handler.
                val pick = remember(vm) { BottomAreaPickMention(vm) }
                results.forEach { member ->
                    ListItem(
                        headlineContent = { Text(member.name) },
                        supportingContent = { Text("@${member.login}") },
                        leadingContent = { UserAvatar(url = member.avatarUrl, name = member.name, size = 32.dp, userId = member.id) },
                        modifier = Modifier.clickable { pick(member) },
                    )
                }
            }
        }
        // While recording, the recording bar replaces the whole composer.
        if (recorder.recording) {
            VoiceRecordingBar(recorder, Modifier.fillMaxWidth())
        } else {
            // The composer receives slot lambdas for attach, field, camera and the send or voice
            // button.
            ChatComposer(
                attachment = {
                    AttachButton(enabled = true, recipient = info.title, onSend = ChatSendMediaFunction(vm))
                },
                field = { modifier ->
                    ChatComposerField(
                        value = vm.input,
                        onValueChange = ChatInputChangeFunction(vm),
                        modifier = modifier.focusRequester(inputFocus).onPreviewKeyEvent(ChatKeyHandler(attachVm, vm)),
                        emoji = {
                            IconButton({ showEmoji.value = !showEmoji.value }) {
                                // The icon shows the keyboard while the panel is open, as a way
                                // back.
                                Icon(if (showEmoji.value) XionIcons.keyboard else XionIcons.add, "Эмодзи")
                            }
                        },
                        visualTransformation = Mentions.transformation(mentions.members, vm.input),
                    )
                },
                camera = { CameraButton(onCaptured = ChatCaptureFunction(attachVm)) },
                sendOrVoice = {
                    if (vm.hasText || state.editing != null) {
                        // Send appears when there is text or an edit is open; an edit shows a
                        // check. With neither, the voice button takes its place.
                        IconButton(ChatSendFunction(vm)) {
                            Icon(if (state.editing != null) XionIcons.check else XionIcons.send, "Отправить")
                        }
                    } else {
                        VoiceRecordButton(recorder, enabled = true)
                    }
                },
            )
        }
        // The emoji panel sits below the composer, capped at 280 dp.
        if (showEmoji.value) EmojiPanel(onEmoji = BottomAreaInsertEmoji(vm), modifier = Modifier.fillMaxWidth().heightIn(max = 280.dp))
    }
}

/** The action sheet of one message: reactions, then the actions its kind and author allow. */
@Composable
private fun MessageSheet(
    vm: ChatViewModel,
    state: ChatUiState,
    s: ChatSheet,
    sheet: MutableState<ChatSheet?>,
    dialog: MutableState<ChatDialog?>,
    reportVm: ReportViewModel,
) {
    // Copy writes the message text to the system clipboard as an AnnotatedString.
    val clipboard = LocalClipboardManager.current
    // Clearing the holder is what dismisses the sheet.
    val close = { sheet.value = null }
    val me = state.me
    ModalBottomSheet(onDismissRequest = close) {
        // Every item closes the sheet before its action, so an action that opens another sheet,
        // like Forward, sets its value after the null and is not overwritten.
        @Composable
        fun action(label: String, onClick: () -> Unit) = ListItem(
            headlineContent = { Text(label) },
            modifier = Modifier.clickable { close(); onClick() },
        )
        // Each sheet kind lists only the actions that fit it.
        when (s) {
            is ChatSheet.Pending -> {
                // A pending message can be retried or dropped locally.
                action("Повторить отправку", RetryPendingAction(vm))
                action("Удалить") { vm.dropPending(s.m) }
            }
            is ChatSheet.Moderation -> {
                // The moderation sheet has no reactions or reply: only copy, pin and delete.
                val m = s.m
                if (!m.text.isNullOrBlank()) action("Копировать") { clipboard.setText(AnnotatedString(m.text)) }
                if (state.canPin(m)) action(if (state.isPinned(m)) "Открепить" else "Закрепить") {
                    // Pinning asks for a duration and unpinning asks for confirmation, both
                    // through a dialog.
                    dialog.value = if (state.isPinned(m)) ChatDialog.Unpin(m) else ChatDialog.PinFor(m)
                }
                action("Удалить") { dialog.value = ChatDialog.DeleteOne(m) }
            }
            is ChatSheet.Actions -> {
                val m = s.m
                // A message is mine only with a signed-in user whose id matches the sender.
                val mine = me != null && m.senderId == me.id
                // Reactions and reply are offered only in chats that can be written to.
                if (!state.info.readOnly) {
                    FlowRow(Modifier.fillMaxWidth().padding(horizontal = 16.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
                        // A tap on a reaction closes the sheet and sends that emoji for this
                        // message.
                        QUICK_REACTIONS.forEach { emoji ->
                            Text(
                                emoji,
                                Modifier.clip(RoundedCornerShape(50)).clickable { close(); vm.react(m, emoji) }.padding(8.dp),
                                style = MaterialTheme.typography.headlineSmall,
                            )
                        }
                    }
                    HorizontalDivider()
                    action("Ответить") { vm.startReply(m) }
                }
                if (!m.text.isNullOrBlank()) action("Копировать") { clipboard.setText(AnnotatedString(m.text)) }
                // Editing needs my own message with text that is not a call record.
                if (mine && !m.text.isNullOrBlank() && m.type != ChatFeed.TYPE_CALL) action("Изменить") { vm.startEdit(m) }
                if (state.canPin(m)) action(if (state.isPinned(m)) "Открепить" else "Закрепить") {
                    dialog.value = if (state.isPinned(m)) ChatDialog.Unpin(m) else ChatDialog.PinFor(m)
                }
                // Replaces this sheet with the forward sheet for this one message.
                action("Переслать") { sheet.value = ChatSheet.Forward(m) }
                // Starts or toggles selection with this message.
                action("Выбрать") { vm.toggleSelect(m) }
                // Delivery info is offered only for my own messages.
                if (mine) action("Информация") { vm.openMessageInfo(m) }
                // Suggesting as an announcement needs a family chat and a message with text.
                if (state.info.familyId != null && !m.text.isNullOrBlank()) {
                    action("Предложить в объявления") { vm.suggestAnnouncement(m) }
                }
                // Reporting is offered only for messages of others, and the report carries the
                // sender.
                if (!mine) action("Пожаловаться") {
                    reportVm.start(ReportTarget(ReportTargetType.Message, m.id, m.senderId, m.senderName))
                }
                // Delete rights are decided by ChatFeed.canDelete for this message and user.
                if (ChatFeed.canDelete(m, me)) action("Удалить") { dialog.value = ChatDialog.DeleteOne(m) }
            }
            is ChatSheet.Forward -> Unit
        }
        // Keeps the last item clear of the sheet's bottom edge.
        Spacer(Modifier.heightIn(min = 16.dp))
    }
}

/**
 * Sheet listing forward targets; a tap on a target calls onPick.
 */
@Composable
private fun ForwardSheet(
    targets: List<ru.garsario.garsario.feature.chats.data.ChatSummary>,
    onDismiss: () -> Unit,
    onPick: (ru.garsario.garsario.feature.chats.data.ChatSummary) -> Unit,
) {
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Text("Переслать в…", Modifier.padding(16.dp), style = MaterialTheme.typography.titleMedium)
        // The note shows above an empty list, which is still emitted.
        if (targets.isEmpty()) Note("Нет чатов для пересылки")
        // Rebuilt when the targets or the pick callback change.
        val item = remember(targets, onPick) { ForwardSheetItem(targets, onPick) }
        LazyColumn(Modifier.fillMaxWidth().heightIn(max = 480.dp)) {
            // Items are keyed by chat id, so identity holds if the list changes.
            items(
                count = targets.size,
                key = ForwardSheetItemKey({ (it as ru.garsario.garsario.feature.chats.data.ChatSummary).id }, targets),
                contentType = ForwardSheetContentType(ForwardSheetDefaultKey, targets),
            ) { index -> item(this, index) }
        }
    }
}

/**
 * Draws the dialog named by the holder; every button and every dismissal clears it first.
 */
@Composable
private fun ChatDialogs(vm: ChatViewModel, state: ChatUiState, dialog: MutableState<ChatDialog?>) {
    // Clearing the holder dismisses the dialog.
    val close = { dialog.value = null }
    // A null holder draws nothing.
    when (val d = dialog.value) {
        null -> Unit
        is ChatDialog.DeleteOne -> AlertDialog(
            onDismissRequest = close,
            title = { Text("Удалить сообщение?") },
            text = { Text(if (d.m.isLocal) "Сообщение ещё не отправлено и удалится только у вас." else "Оно исчезнет у всех участников чата.") },
            confirmButton = { TextButton({ close(); vm.deleteMessage(d.m) }) { Text("Удалить") } },
            dismissButton = { TextButton(close) { Text("Отмена") } },
        )
        is ChatDialog.DeleteSelected -> AlertDialog(
            onDismissRequest = close,
            title = { Text(d.plan.title) },
            text = { Text(d.plan.text) },
            confirmButton = {
                TextButton({ close(); vm.confirmDelete(d.plan) }, enabled = d.plan.deletable.isNotEmpty()) { Text("Удалить") }
            },
            dismissButton = { TextButton(close) { Text("Отмена") } },
        )
        is ChatDialog.CallBack -> AlertDialog(
            onDismissRequest = close,
            title = { Text(if (d.video) "Перезвонить по видео?" else "Перезвонить?") },
            confirmButton = { TextButton({ close(); vm.startCall(d.video) }, enabled = state.info.canCall) { Text("Позвонить") } },
            dismissButton = { TextButton(close) { Text("Отмена") } },
        )
        is ChatDialog.PinFor -> AlertDialog(
            onDismissRequest = close,
            title = { Text("Закрепить на…") },
            text = {
                Column {
                    // One row per duration; choosing one closes the dialog and pins for that many
                    // hours, so the dialog needs no confirm button.
                    ChatPins.DURATIONS.forEach { duration ->
                        ListItem(
                            headlineContent = { Text(duration.label) },
                            modifier = Modifier.clickable { close(); vm.pinMessage(d.m, duration.hours) },
                        )
                    }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(close) { Text("Отмена") } },
        )
        is ChatDialog.Unpin -> AlertDialog(
            onDismissRequest = close,
            title = { Text("Открепить сообщение?") },
            confirmButton = { TextButton({ close(); vm.unpinMessage(d.m) }) { Text("Открепить") } },
            dismissButton = { TextButton(close) { Text("Отмена") } },
        )
        is ChatDialog.Card -> AlertDialog(
            onDismissRequest = close,
            icon = { UserAvatar(url = d.avatarUrl, name = d.fallbackName, size = 64.dp, userId = d.userId) },
            title = { Text(d.fallbackName.ifBlank { "Пользователь" }) },
            confirmButton = {
                if (d.userId != state.me?.id) {
                    // Offered only when the card is not the signed-in user's own.
                    TextButton({ close(); vm.openDirect(d.userId, d.fallbackName, d.avatarUrl) }) { Text("Написать") }
                }
            },
            dismissButton = { TextButton(close) { Text("Закрыть") } },
        )
    }
}

/**
 * Dialog to search people and add the picked ones to the chat; all changes go through view model
 * callbacks.
 */
@Composable
private fun AddPeopleDialog(vm: ChatViewModel, s: AddPeopleState) {
    val scheme = MaterialTheme.colorScheme
    // Outside tap and Cancel use the same close callback.
    AlertDialog(
        onDismissRequest = closeAddPeopleCallback(vm),
        title = { Text("Добавить участников") },
        text = {
            Column {
                // Each change of the query goes to the view model, which owns the search.
                OutlinedTextField(s.query, peopleQueryCallback(vm), Modifier.fillMaxWidth(), singleLine = true, placeholder = { Text("Поиск") })
                // Shown while a search runs.
                if (s.searching) LinearProgressIndicator(Modifier.fillMaxWidth().padding(top = 4.dp))
                // A search or save error shows in the error color.
                s.error?.let { Text(it, color = scheme.error) }
                // Rebuilt for each new AddPeopleState, so the rows see current picks.
                val item = remember(s) { AddPeopleItemContent(s.results, s, personToggleCallback(vm), scheme) }
                LazyColumn(Modifier.fillMaxWidth().heightIn(max = 360.dp)) {
                    // Results are keyed by person id.
                    items(count = s.results.size, key = { s.results[it].id }) { index -> item(this, index) }
                }
            }
        },
        confirmButton = {
            TextButton(confirmAddPeopleCallback(vm), enabled = s.picked.isNotEmpty() && !s.saving) {
                // The button is enabled only with at least one pick and no save in progress; its
                // label counts the picks, for example three picks add "(3)".
                Text(if (s.picked.isEmpty()) "Добавить" else "Добавить (${s.picked.size})")
            }
        },
        dismissButton = { TextButton(closeAddPeopleCallback(vm)) { Text("Отмена") } },
    )
}

/** Shows a snackbar with [text] in [scope]. */
internal fun showSnack(scope: CoroutineScope, snackbar: SnackbarHostState, text: String) {
    // Launched so that callers need not suspend; showSnackbar suspends until the snackbar is
    // dismissed.
    scope.launch { snackbar.showSnackbar(text) }
}

/** Navigates to [route]; a chat opens in place of the current one, a failure is told in a snackbar. */
internal fun NavHostController.go(scope: CoroutineScope, snackbar: SnackbarHostState, route: Any) {
    // Chat routes go through openChat and all other routes through navigate; any exception thrown
    // is caught and shown as a snackbar instead.
    runCatching { if (route is ChatRoute) openChat(route) else navigate(route) }
        .onFailure { showSnack(scope, snackbar, "Не удалось открыть экран") }
}

/** Scrolls the feed so that the message [messageId] is in view; false when it isn't among [rows]. */
internal suspend fun LazyListState.scrollToMessage(rows: List<ChatRow>, messageId: String, positionCorrection: Int = 0): Boolean {
    // Looks the id up among the rows given, with no waiting.
    val index = ChatFeed.indexOfMessage(rows, messageId)
    // Returns false without scrolling when the check rejects the index.
    if (!ScrollToMessageIndexCheck()(index)) return false
    // The position correction is passed as the scroll offset in pixels.
    animateScrollToItem(index, positionCorrection)
    return true
}

/** Scrolls to a message of [vm]'s feed once the rows, which follow the feed a moment later, hold it. */
internal suspend fun LazyListState.scrollToMessage(
    rowsState: State<List<ChatRow>>, vm: ChatViewModel, messageId: String, positionCorrection: Int = 0,
): Boolean = scrollToMessage(
    snapshotFlow { rowsState.value }.first { ChatFeed.indexOfMessage(it, messageId) >= 0 || !vm.inFeed(messageId) },
    messageId, positionCorrection,
)

/**
 * Scrolls to a message using the rows present at call time, without waiting for them to update,
 * and drops the found or not-found result.
 */
internal suspend fun scrollToMessage(listState: LazyListState, rowsState: State<List<ChatRow>>, messageId: String) {
    listState.scrollToMessage(rowsState.value, messageId)
}
