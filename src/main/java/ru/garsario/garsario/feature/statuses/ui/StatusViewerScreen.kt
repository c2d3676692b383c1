/*
 * Shows a full-screen, black-backed viewer for statuses, with a pager or a grid of statuses, a top
 * bar, and the menu, delete and report overlays. State comes from the statuses view model, a keyed
 * report view model and the call services, and is combined into one presentationAllowed flag.
 * Keyboard arrows, a downward swipe and the pager's own exhaustion all go to vm.nextStoryAuthor()
 * and call onClose() when it returns false. The viewer-open flag is set on entry and cleared on
 * dispose. The menu and delete targets are local state, and any of them counts as an overlay that
 * holds playback.
 */
package ru.garsario.garsario.feature.statuses.ui

import androidx.compose.animation.core.EaseOut
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TooltipAnchorPosition
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import ru.garsario.garsario.app.di.Xion
import ru.garsario.garsario.app.di.shellViewModel
import ru.garsario.garsario.feature.chats.ui.media.view.RequestViewerFocus
import ru.garsario.garsario.feature.safety.ui.ReportStep
import ru.garsario.garsario.feature.safety.ui.ReportViewModel
import ru.garsario.garsario.feature.statuses.data.StatusFeedOps
import ru.garsario.garsario.feature.statuses.data.StatusItem
import ru.garsario.garsario.ui.motion.IconButton

/**
 * Tooltip text on the back button, listing the keys that the onPreviewKeyEvent handler below acts
 * on.
 */
private const val KEYS_HINT =
    "← → — листать, пробел — пауза, M — звук, Esc — закрыть"

/**
 * Besides the back button, onClose runs when forward navigation finds no further author and when
 * the list stays empty after all loading ends.
 */
@Composable
fun StatusViewerScreen(onClose: () -> Unit) {
    val vm: StatusesViewModel = shellViewModel()
    // The key "report:statuses" selects this ReportViewModel. Its step feeds hasOverlay, so any
    // report flow that is not Idle pauses playback.
    val reportVm: ReportViewModel = shellViewModel(key = "report:statuses")

    // Keyed on vm, so the flag is set once per view-model instance and reset to false when the
    // screen leaves composition.
    DisposableEffect(vm) {
        vm.setViewerOpen(true)
        onDispose { vm.setViewerOpen(false) }
    }

    val feed by vm.feed.collectAsStateWithLifecycle()
    val ui by vm.ui.collectAsStateWithLifecycle()
    val muted by vm.muted.collectAsStateWithLifecycle()
    val prefs by vm.settings.collectAsStateWithLifecycle()
    val windowActive by vm.windowActive.collectAsStateWithLifecycle()
    // An active call or any ringing incoming call is passed to statusPresentationAllowed together
    // with the other gating inputs.
    val call by Xion.graph.callEngine().state.collectAsStateWithLifecycle()
    val ringing by Xion.graph.incomingCalls().ringing.collectAsStateWithLifecycle()

    val viewer by vm.viewerItems.collectAsStateWithLifecycle()
    val viewerLoading by vm.viewerLoading.collectAsStateWithLifecycle()
    val interruptions by vm.presentationInterruptions.collectAsStateWithLifecycle()
    val authorNames by vm.contactNames.names.collectAsStateWithLifecycle()

    // Maps each status id to the reported rect of its actions button. The pager's menu opens only
    // when an anchor exists, and a menu is closed when its anchor goes away.
    val menuAnchors = remember { mutableStateMapOf<String, IntRect>() }
    var menuFor by remember { mutableStateOf<StatusItem?>(null) }
    var deleteFor by remember { mutableStateOf<StatusItem?>(null) }

    val reportStep by reportVm.step.collectAsStateWithLifecycle()

    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    // Any open sheet, dialog or interruption pauses the presentation.
    val hasOverlay =
        interruptions > 0 ||
            menuFor != null ||
            deleteFor != null ||
            ui.captionForPhoto != null ||
            ui.share != null ||
            ui.comments != null ||
            reportStep != ReportStep.Idle

    // Window focus, overlays, viewer loading, an active call and a ringing call are passed in this
    // order. The rule that combines them is inside statusPresentationAllowed.
    val presentationAllowed = statusPresentationAllowed(
        windowActive,
        hasOverlay,
        viewerLoading,
        call.active,
        ringing.isNotEmpty()
    )

    // Prefer the fresher copy from the feed when the status is there.
    val items = viewer.map { item ->
        feed.items.firstOrNull { it.id == item.id } ?: item
    }

    // pageCount is a lambda, so the pager reads items.size when it asks rather than the size
    // captured at composition.
    val pageIndex = StatusFeedOps.clampPage(ui.page, items.size)
    val pager = rememberStatusPager(
        pageIndex = pageIndex,
        pageCount = { items.size }
    )

    // Restarts whenever one of the three keys changes. Closing happens only when the list is empty
    // and neither the feed nor the viewer is loading, so an empty list during a load keeps the
    // screen open.
    LaunchedEffect(items.isEmpty(), feed.loading, viewerLoading) {
        if (items.isEmpty() && !feed.loading && !viewerLoading) onClose()
    }

    val pageControl = remember { StatusPageControl() }
    val focusRequester = remember { FocusRequester() }

    RequestViewerFocus(focusRequester)

    // Takes focus back once every overlay is gone, so arrow keys reach the handler again.
    // runCatching covers a requester that is not yet attached, where requestFocus throws.
    LaunchedEffect(hasOverlay) {
        if (!hasOverlay) {
            runCatching { focusRequester.requestFocus() }
        }
    }

    val keyHandler = Modifier
        .pointerInput(focusRequester) {
            // Only watches presses and never consumes them, so taps still reach the content below.
            // The loop ends when pointerInput restarts or leaves composition.
            awaitPointerEventScope {
                while (true) {
                    val event = awaitPointerEvent()
                    if (event.type == PointerEventType.Press) {
                        runCatching { focusRequester.requestFocus() }
                    }
                }
            }
        }
        .onPreviewKeyEvent { event ->
            if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
            when (event.key) {
                // Forward navigation. With pageCount 3 on page 1, nextPage 2 is scrolled to over
                // 320 ms. On page 2, nextPage 3 is not below 3, so the next author is tried and
                // the viewer closes if there is none.
                Key.DirectionRight, Key.DirectionDown, Key.PageDown -> {
                    val nextPage = pager.currentPage + 1
                    if (nextPage < pager.pageCount) {
                        scope.launch {
                            pager.animateScrollToPage(
                                nextPage,
                                animationSpec = tween(
                                    durationMillis = 320,
                                    easing = EaseOut
                                )
                            )
                        }
                    } else if (!vm.nextStoryAuthor()) {
                        onClose()
                    }
                    true
                }
                // Backward navigation stops at page 0 and has no previous-author step, but the key
                // is still consumed.
                Key.DirectionLeft, Key.DirectionUp, Key.PageUp -> {
                    val previousPage = pager.currentPage - 1
                    if (previousPage >= 0) {
                        scope.launch {
                            pager.animateScrollToPage(
                                previousPage,
                                animationSpec = tween(
                                    durationMillis = 320,
                                    easing = EaseOut
                                )
                            )
                        }
                    }
                    true
                }
                // togglePause is filled in by the pager through pageControl. While it is null the
                // space key does nothing but is still consumed.
                Key.Spacebar -> {
                    pageControl.togglePause?.invoke()
                    true
                }
                Key.M -> {
                    vm.toggleMute()
                    true
                }
                else -> false
            }
        }
        .focusRequester(focusRequester)
        .focusable()

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .pointerInput(items.map { it.id }, pager.settledPage) {
                // A long enough swipe down moves to the next author or closes the viewer.
                var drag = 0f
                // drag adds up the raw deltas and is reset at each drag start. Downward movement
                // is positive, so drags of 50 and 40 give 90 > 80 and act, while any upward net
                // total never does. The detector restarts when the ids or the settled page change.
                detectVerticalDragGestures(
                    onDragStart = { drag = 0f },
                    onVerticalDrag = { _, delta -> drag += delta },
                    onDragEnd = {
                        if (drag > 80f && !vm.nextStoryAuthor()) {
                            onClose()
                        }
                    }
                )
            }
            .then(keyHandler)
    ) {
        // Loading and error are shown only when there are no items, so existing statuses stay
        // visible during a refresh or after a failed one.
        when {
            feed.loading && items.isEmpty() ->
                StatusesLoading(OnDark.secondary)
            feed.error != null && items.isEmpty() ->
                StatusesError(feed.error!!, true, vm::refresh)
            items.isEmpty() ->
                StatusesEmpty(true)
            // In the grid, a tap hands the index to vm.openFeedAt, and the menu is set directly
            // without the anchor check that the pager path uses.
            ui.grid -> StatusGrid(
                items,
                null,
                { index -> vm.openFeedAt(index) },
                { item -> menuFor = item },
                vm::loadMore,
                16.dp
            )
            else -> {
                // Rebuilt when authorNames changes, so displayName picks up fresh contact names.
                // menuAnchors and menuFor are state objects read at call time, so they need no
                // key.
                val actions = remember(vm, authorNames) {
                    StatusActions(
                        onOpen = vm::markViewed,
                        onToggleLike = vm::toggleLike,
                        onComments = vm::openComments,
                        onToggleMute = vm::toggleMute,
                        onActionsClick = { item ->
                            if (menuAnchors[item.id] != null) menuFor = item
                        },
                        displayName = { item ->
                            authorNames[item.author.id] ?: item.author.displayName
                        },
                        onActionsPositioned = { id, rect ->
                            if (rect == null) {
                                // A vanished anchor also closes a menu open for that id, so the
                                // sheet is never left pointing at a missing rect.
                                menuAnchors.remove(id)
                                if (menuFor?.id == id) menuFor = null
                            } else {
                                menuAnchors[id] = rect
                            }
                        }
                    )
                }

                // onExhausted follows the same rule as the forward key at the last page: go to the
                // next author, else close.
                StatusFeedPager(
                    statuses = items,
                    pager = pager,
                    focusId = ui.focusId,
                    onFocused = vm::onFocused,
                    presentationAllowed = presentationAllowed,
                    muted = muted,
                    photoSeconds = prefs.statusPhotoSeconds,
                    ttlHours = prefs.statusTtlHours,
                    onPageSettled = vm::onPageSettled,
                    actions = actions,
                    pageControl = pageControl,
                    onExhausted = {
                        if (!vm.nextStoryAuthor()) onClose()
                    }
                )
            }
        }

        Row(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(start = 8.dp, top = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Shows KEYS_HINT below the back button.
            TooltipBox(
                positionProvider = TooltipDefaults.rememberTooltipPositionProvider(
                    positioning = TooltipAnchorPosition.Below
                ),
                tooltip = {
                    PlainTooltip { Text(KEYS_HINT) }
                },
                state = rememberTooltipState()
            ) {
                IconButton(
                    onClick = onClose,
                    modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)
                ) {
                    Icon(
                        Icons.Default.ArrowBack,
                        contentDescription = "Назад",
                        tint = OnDark.text
                    )
                }
            }
            Spacer(Modifier.width(4.dp))
            Text(
                text = "Статусы",
                style = MaterialTheme.typography.titleMedium,
                color = OnDark.text
            )
            // The label names the mode that a tap switches to, not the current one.
            TextButton(onClick = vm::toggleGrid) {
                Text(
                    text = if (ui.grid) "Лента" else "Плитка",
                    color = OnDark.text
                )
            }
        }

        SnackbarHost(
            hostState = snackbar,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 8.dp)
        )
    }

    // Delete only sets deleteFor, which opens the confirm dialog below. Report starts the report
    // flow, whose non-Idle step then counts as an overlay.
    menuFor?.let { item ->
        StatusMenuSheet(
            item = item,
            canDelete = vm.canDelete(item),
            anchorRect = menuAnchors[item.id],
            onDismiss = { menuFor = null },
            onShare = { vm.requestShare(item) },
            onDelete = { deleteFor = item },
            onReport = { reportVm.start(reportTarget(item)) }
        )
    }

    // vm.delete runs only on confirm. Dismissing just clears deleteFor.
    deleteFor?.let { item ->
        DeleteStatusDialog(
            item = item,
            onDismiss = { deleteFor = null },
            onConfirm = { vm.delete(item) }
        )
    }

    // Gets the same SnackbarHostState as the host at the bottom of the Box, so messages posted
    // there appear in that host.
    StatusOverlays(vm, reportVm, snackbar)
}
