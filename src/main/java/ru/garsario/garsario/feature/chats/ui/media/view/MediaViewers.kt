package ru.garsario.garsario.feature.chats.ui.media.view

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.KeyboardArrowLeft
import androidx.compose.material.icons.outlined.KeyboardArrowRight
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil3.compose.AsyncImage
import coil3.compose.AsyncImagePainter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.garsario.garsario.core.log.UiPerformance
import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.feature.chats.ui.media.MediaTexts
import ru.garsario.garsario.feature.chats.ui.media.common.ChatMediaEntryPoint
import ru.garsario.garsario.feature.chats.ui.media.common.imageModel
import ru.garsario.garsario.ui.MediaDialog
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.ContextMenuItem
import ru.garsario.garsario.ui.motion.FloatingContextMenu
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.IconButton
import ru.garsario.garsario.ui.motion.TextButton
import ru.garsario.garsario.ui.platform.BackHandler
import ru.garsario.garsario.ui.platform.DesktopActions
import ru.garsario.garsario.ui.platform.VideoControls
import ru.garsario.garsario.ui.platform.VideoPlayer
import ru.garsario.garsario.ui.platform.VideoPlayerState
import ru.garsario.garsario.ui.platform.rememberVideoPlayerState
import java.io.File
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.garsario.garsario.core.config.AppConfig
import ru.garsario.garsario.feature.chats.ui.media.common.rememberChatMedia
import ru.garsario.garsario.feature.chats.ui.media.common.playbackUri

private const val MIN_SCALE = 1f
private const val MAX_SCALE = 4f
private const val DOUBLE_TAP_SCALE = 2.5f
private const val WHEEL_STEP = 1.2f
private const val SEEK_STEP_MS = 5_000L

/** Полноэкранный просмотр: свайп для перехода к следующему/предыдущему изображению. */
@Composable
fun PhotoViewerDialog(images: List<Attachment>, start: Int, onDismiss: () -> Unit) {
    // With no images no dialog opens and onDismiss is not called.
    if (images.isEmpty()) return
    BackHandler(onBack = onDismiss)
    MediaDialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        photoViewerContent(start, images, onDismiss)
    }
}

internal fun Modifier.viewerKeys(
    pager: PagerState,
    scope: CoroutineScope,
    focus: FocusRequester,
    onDismiss: () -> Unit,
): Modifier = this
    .pointerInput(focus) {
        awaitPointerEventScope {
            while (true) {
                // Main pass only observes and does not consume, so any press anywhere in the
                // viewer leaves the gesture to its children and pulls focus back, which keeps the
                // arrow and Escape keys working.
                awaitPointerEvent(PointerEventPass.Main)
                try {
                    focus.requestFocus()
                } catch (_: Throwable) {
                    // FocusRequester ещё не прикреплён — повторим при следующем клике.
                }
            }
        }
    }
    .onPreviewKeyEvent { e ->
        if (e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
        // Only KeyDown is handled; returning true stops the key from reaching other handlers.
        when (e.key) {
            Key.DirectionLeft -> {
                scope.launch { pager.animateScrollToPage(pager.currentPage - 1) }
                true
            }
            Key.DirectionRight -> {
                scope.launch { pager.animateScrollToPage(pager.currentPage + 1) }
                true
            }
            Key.Escape -> {
                onDismiss()
                true
            }
            else -> false
        }
    }
    .focusRequester(focus)
    .focusable()

/**
 * focusRequester must come before focusable so the request reaches this node.
 */
@Composable
fun RequestViewerFocus(focus: FocusRequester) {
    LaunchedEffect(focus) {
        // requestFocus throws until the requester is attached, so try up to 5 times 50 ms apart
        // (about 250 ms) and then give up without error.
        repeat(5) {
            try {
                focus.requestFocus()
                return@LaunchedEffect
            } catch (_: Throwable) {
                delay(50)
            }
        }
    }
}

/** Clamps a pan offset so the (scaled) content never leaves the viewport:
 *  with scale `s` we may pan at most `viewport·(s−1)/2` in each direction, always 0 at s = 1. */
internal fun clampOffset(
    o: Offset,
    scale: Float,
    width: Float,
    height: Float,
): Offset {
    // With scale 2 and width 1000, maxX is 500, so x stays within ±500. Below scale 1 the bound
    // would go negative, and coerceIn throws when min exceeds max, so it is floored at 0.
    val maxX = (width * (scale - 1f) / 2f).coerceAtLeast(0f)
    val maxY = (height * (scale - 1f) / 2f).coerceAtLeast(0f)
    return Offset(o.x.coerceIn(-maxX, maxX), o.y.coerceIn(-maxY, maxY))
}

// Previous/next buttons over the pager; each is shown only when there is a page in that direction.
@Composable
fun BoxScope.PagerArrows(
    pager: PagerState,
    tint: Color,
    background: Color,
) {
    // The scope belongs to the whole composable rather than either button, so a scroll it launched
    // keeps running when that button disappears at the first or last page.
    val scope = rememberCoroutineScope()
    val colors = IconButtonDefaults.iconButtonColors(containerColor = background, contentColor = tint)
    if (pager.currentPage > 0) {
        // currentPage is read inside the lambda when clicked, not captured, so keying remember
        // only on scope and pager stays correct after the page changes.
        val goToPrevious =
            remember(scope, pager) {
                { scope.launch { pager.animateScrollToPage(pager.currentPage - 1) }; Unit }
            }
        // Padding comes before size, so the 12dp gap sits outside the 52dp button, giving a 76dp
        // footprint from the edge.
        IconButton(
            onClick = goToPrevious,
            modifier =
                Modifier
                    .align(Alignment.CenterStart)
                    .padding(12.dp)
                    .size(52.dp)
                    .pointerHoverIcon(PointerIcon.Hand),
            colors = colors,
        ) {
            Icon(
                imageVector = Icons.Outlined.KeyboardArrowLeft,
                contentDescription = "Назад",
                modifier = Modifier.size(36.dp),
            )
        }
    }
    // With pageCount 0 or 1 neither condition holds, so no arrows are shown; on the last page only
    // the previous arrow appears.
    if (pager.currentPage < pager.pageCount - 1) {
        val goToNext =
            remember(scope, pager) {
                { scope.launch { pager.animateScrollToPage(pager.currentPage + 1) }; Unit }
            }
        IconButton(
            onClick = goToNext,
            modifier =
                Modifier
                    .align(Alignment.CenterEnd)
                    .padding(12.dp)
                    .size(52.dp)
                    .pointerHoverIcon(PointerIcon.Hand),
            colors = colors,
        ) {
            Icon(
                imageVector = Icons.Outlined.KeyboardArrowRight,
                contentDescription = "Вперёд",
                modifier = Modifier.size(36.dp),
            )
        }
    }
}

@Composable
private fun ViewerTopBar(
    title: String?,
    onBack: () -> Unit,
) {
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(Color.Black.copy(alpha = 0.45f))
                .padding(horizontal = 4.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(
            onClick = onBack,
            modifier = Modifier.pointerHoverIcon(PointerIcon.Hand),
        ) {
            Icon(
                imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
                contentDescription = "Назад",
                modifier = Modifier.size(24.dp),
            )
        }
        // The spacer is added only with a title, so without one the back button has no trailing
        // gap.
        if (title != null) {
            Spacer(Modifier.width(8.dp))
            Text(
                text = title,
                style = MaterialTheme.typography.titleMedium,
                color = Color.White,
            )
        }
    }
}

// Shows an image attachment that can be zoomed and panned by taps and gestures, with a
// progress indicator while loading and a broken-image message when loading fails.
@Composable
internal fun ZoomableImage(
    att: Attachment,
    active: Boolean,
    modifier: Modifier = Modifier,
    contentColor: Color = Color.White,
    onTap: (() -> Unit)? = null,
) {
    val scaleState = remember { mutableFloatStateOf(1f) }
    var scale by scaleState
    val offsetState = remember { mutableStateOf(Offset.Zero) }
    var offset by offsetState
    val loadingState = remember { mutableStateOf(true) }
    val loading by loadingState
    val failedState = remember { mutableStateOf(false) }
    val failed by failedState
    // Keyed on att.url, so a new url restarts the timer and resets imageMeasured.
    val imageStarted = remember(att.url) { System.nanoTime() }
    val imageMeasuredState = remember(att.url) { mutableStateOf(false) }
    // Single tap, distinct from double-tap to zoom.
    val tapCb = rememberUpdatedState(onTap)

    // Reset zoom whenever the image is not active.
    LaunchedEffect(active) {
        if (!active) {
            scale = 1f
            offset = Offset.Zero
        }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .pointerHoverIcon(
                if (scale > 1.01f) PointerIcon.Hand else PointerIcon.Default,
            )
            .pointerInput(Unit) {
                // pointerInput(Unit) never restarts this handler. So the lambdas read scale
                // through state at event time, and onTap through tapCb, which always holds the
                // latest callback.
                detectTapGestures(
                    onDoubleTap = { tap ->
                        if (scale > 1.01f) {
                            // 1.01 rather than 1 means a scale left just above 1 counts as
                            // unzoomed. A double-tap then zooms in instead of resetting, and the
                            // hover icon stays default.
                            scale = 1f
                            offset = Offset.Zero
                        } else {
                            val target = 2.5f
                            val center = Offset(size.width / 2f, size.height / 2f)
                            val c = tap - center
                            // c - c * target keeps the tapped point in place when scaling about
                            // the center. A tap 100 px right of center gives c = (100, 0) and
                            // offset = (-150, 0), since 100 × 2.5 − 150 = 100. The offset is
                            // passed through clampOffset with the target scale and the box size
                            // before scale is set.
                            offset = clampOffset(c - c * target, target, size.width.toFloat(), size.height.toFloat())
                            scale = target
                        }
                    },
                    onTap = { tapCb.value?.invoke() },
                )
            }
            // Zoom and pan driven by raw pointer events.
            .pointerInput(Unit) {
                awaitPointerEventScope { zoomOnScroll(scaleState, offsetState) }
            }
            // Zoom and pan handled gesture by gesture.
            .pointerInput(Unit) {
                awaitEachGesture { zoomableImageGesture(scaleState, offsetState) }
            },
        contentAlignment = Alignment.Center,
    ) {
        AsyncImage(
            model = att.imageModel(),
            contentDescription = "Открыть фото",
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer { zoomableImageLayer(scaleState, offsetState) },
            onState = { zoomableImageState(imageStarted, imageMeasuredState, loadingState, failedState, it) },
            contentScale = ContentScale.Fit,
        )
        // The spinner is hidden once failed is set, even if loading is still true, so it never
        // shows together with the error.
        if (loading && !failed) {
            CircularProgressIndicator(color = contentColor)
        }
        if (failed) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                Icon(XionIcons.brokenImageOutlined, null, Modifier.size(48.dp), contentColor)
                Spacer(Modifier.height(8.dp))
                Text("Не удалось загрузить фото", color = contentColor, textAlign = TextAlign.Center)
            }
        }
    }
}

fun Modifier.videoKeys(
    state: VideoPlayerState,
    focus: FocusRequester,
    onDismiss: () -> Unit,
    playbackEnabled: Boolean = true,
): Modifier = this
    .pointerInput(focus) {
        // Pointer activity over the player takes keyboard focus back to it.
        awaitPointerEventScope {
            while (true) {
                awaitPointerEvent()
                // A throw from requestFocus is swallowed so it cannot end the pointer loop.
                runCatching { focus.requestFocus() }
            }
        }
    }
    .onPreviewKeyEvent { e ->
    if (e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
    // With playback disabled, only Escape is handled and every other key passes on unconsumed.
    if (!playbackEnabled && e.key != Key.Escape) return@onPreviewKeyEvent false
    when (e.key) {
        Key.Spacebar -> state.toggle()
        Key.DirectionLeft -> state.seekBy(-5_000)
        Key.DirectionRight -> state.seekBy(5_000)
        Key.M -> state.muted = !state.muted
        Key.Escape -> onDismiss()
        else -> return@onPreviewKeyEvent false
    }
    true
}.focusRequester(focus).focusable()

internal fun videoPlayerOpenInWindows(
    uri: String?,
    opening: VideoViewerOpenState,
    state: VideoPlayerState,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    media: ChatMediaEntryPoint,
) {
    val u = uri ?: return
    // A second call while an open is still running returns here, so one click cannot launch two
    // copies.
    if (busy.value) return
    busy.value = true
    opening.beginExternal()
    state.pause()
    scope.launch {
        try {
            val file = media.playerCache().file(u)
            opening.externalFinished(downloaded = true, opened = DesktopActions.openFile(file))
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            opening.externalFinished(downloaded = false, opened = false)
        } finally {
            // This runs on success, failure and cancellation, so the busy flag never stays set.
            busy.value = false
        }
    }
}

/**
 * Attachments sharing a url are told apart by how many times that url occurred before them.
 */
internal fun videoViewerKey(images: List<Attachment>, index: Int): Any =
    "${images[index].url}#${images.subList(0, index).count { it.url == images[index].url }}"

@Composable
private fun PagerScope.PagedMediaPage(
    images: List<Attachment>,
    pager: PagerState,
    page: Int,
) {
    ZoomableImage(images[page], active = pager.currentPage == page)
}

@Composable
private fun photoViewerContent(start: Int, images: List<Attachment>, onDismiss: () -> Unit) {
    // images must not be empty: lastIndex is then -1, and coerceIn throws when its maximum is
    // below its minimum. An out-of-range start is clamped, so 7 with three images opens page 2.
    val coerced = start.coerceIn(0, images.lastIndex)
    val pager = rememberPagerState(initialPage = coerced) { images.size }
    val scope = rememberCoroutineScope()
    val focus = remember { FocusRequester() }
    RequestViewerFocus(focus)
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .viewerKeys(pager, scope, focus, onDismiss),
        contentAlignment = Alignment.TopStart,
    ) {
        HorizontalPager(
            state = pager,
            modifier = Modifier.fillMaxSize(),
            key = { videoViewerKey(images, it) },
        ) { page -> PagedMediaPage(images, pager, page) }
        PagerArrows(pager, tint = Color.White, background = Color.Black.copy(alpha = 0.45f))
        // Pages are counted from one for display, so page 0 of three gives pageOf(1, 3). A single
        // image shows no title.
        ViewerTopBar(
            title = if (images.size > 1) MediaTexts.pageOf(pager.currentPage + 1, images.size) else null,
            onBack = onDismiss,
        )
    }
}

// Applies the current zoom and pan to the image layer.
private fun GraphicsLayerScope.zoomableImageLayer(
    scale: MutableFloatState,
    offset: MutableState<Offset>,
) {
    scaleX = scale.floatValue
    scaleY = scale.floatValue
    translationX = offset.value.x
    translationY = offset.value.y
}

/**
 * Mirrors the painter state into the loading and failed flags.
 */
private fun zoomableImageState(
    imageStarted: Long,
    imageMeasured: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    state: AsyncImagePainter.State,
) {
    // imageMeasured makes the stage report happen once, on the first Success or Error.
    if (!imageMeasured.value &&
        (state is AsyncImagePainter.State.Success || state is AsyncImagePainter.State.Error)
    ) {
        imageMeasured.value = true
        UiPerformance.stage(
            if (state is AsyncImagePainter.State.Success) "image-ready" else "image-failed",
            imageStarted,
        )
    }
    // Empty counts as loading, so the image shows as loading before its request begins.
    loading.value = state is AsyncImagePainter.State.Loading || state is AsyncImagePainter.State.Empty
    failed.value = state is AsyncImagePainter.State.Error
}

/** Menu item of the video player dialog that closes the menu and opens the video in a separate window. */
@Composable
private fun ColumnScope.OpenInWindowsMenuContent(
    uri: String,
    busy: MutableState<Boolean>,
    opening: VideoViewerOpenState,
    state: VideoPlayerState,
    scope: CoroutineScope,
    media: ChatMediaEntryPoint,
    menu: MutableState<Boolean>,
) {
    // The menu is dismissed before openInWindows runs, so it stays closed even if that call
    // throws. The busy flag, opening state and player state are passed along for openInWindows to
    // use.
    DropdownMenuItem(
        text = openInWindowsMenuText,
        onClick = { menu.value = false
            videoPlayerOpenInWindows(uri, opening, state, scope, busy, media) },
    )
}

/** Playback controls shown inside the video player dialog. */
@Composable
private fun VideoControlsContent(state: VideoPlayerState) {
    VideoControls(state)
}

/** The label of the menu item that opens the video in a program of the system. */
private val openInWindowsMenuText: @Composable () -> Unit = { Text(VideoOpenTexts.OPEN_IN_WINDOWS) }

/** A copy of the video on this computer: the attachment's own file or the player cache's. */
private fun ChatMediaEntryPoint.localUri(att: Attachment): String? =
    att.localPath?.let { File(it) }?.takeIf { it.isFile }?.toURI()?.toString()
        ?: AppConfig.mediaUrl(att.url)?.let { playerCache().cachedOrNull(it) }?.toURI()?.toString()

/** Opens a local video with the program the system has for it; false when there is none. */
private suspend fun ChatMediaEntryPoint.openExternal(uri: String): Boolean =
    withContext(Dispatchers.IO) { DesktopActions.openFile(File(URI(uri))) }

private const val PlaybackPosterLoadingLabel =
    "Готовим видео для компьютера…"

// Shown when no installed program can open the video; opening it externally is pointless then.
private const val NoExternalPlayerMessage =
    "На компьютере нет программы, которая открывает видео."

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun VideoPlayerDialog(
    att: Attachment,
    onDismiss: () -> Unit,
) {
    val media = rememberChatMedia()
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    var menuExpanded by remember { mutableStateOf(false) }
    // Keyed on the attachment, so the autoplay choice and the external-open flag start fresh for
    // each video.
    val opening = remember(att) { VideoViewerOpenState(uriAvailable = att.playbackUri() != null) }
    // A downloaded copy is played when there is one. Only with a local file can the video be
    // opened in another program.
    val localUri: String? = media.localUri(att)
    val source: String = localUri ?: att.playbackUri() ?: att.url
    // The open state learns what plays, so that a player error shows the error panel. Without an
    // address it keeps its download failure.
    LaunchedEffect(opening, source) { if (att.playbackUri() != null) opening.loaded(source) }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        val state = rememberVideoPlayerState(
            source,
            opening.autoplay,
            true,
            media.videoRescue(),
        )

        // The same requester is passed to videoKeys, which ties focus to the Box that handles the
        // keys.
        val focus = remember { FocusRequester() }
        RequestViewerFocus(focus)

        // This keeps the player paused for as long as the video is handed to an outside program,
        // even if the player state is recreated while that flag stays set.
        LaunchedEffect(state, opening.externalRequested) {
            if (opening.externalRequested) state.pause()
        }

        // This does nothing without a local file. The menu item and the error button are only
        // shown when localUri is non-null.
        fun openExternally() {
            val target = localUri ?: return
            busy = true
            opening.beginExternal()
            // This pauses at once instead of waiting for the effect above to run on the next
            // composition.
            state.pause()
            scope.launch {
                val opened = media.openExternal(target)
                // busy is cleared whether the open succeeded or not; a failed open is told in the
                // error panel.
                busy = false
                opening.externalFinished(downloaded = true, opened = opened)
            }
        }

        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black)
                .videoKeys(state, focus, onDismiss, !opening.externalRequested),
        ) {
            // A null result means there is nothing to show, and the player is drawn. Any text
            // replaces the player with the error panel.
            val errorText = opening.displayedError(state.error)

            if (errorText == null) {
                val pointerModifier = Modifier
                    .fillMaxSize()
                    .pointerHoverIcon(PointerIcon.Hand)
                    .pointerInput(state) {
                        // A tap anywhere on the video toggles between play and pause.
                        detectTapGestures(onTap = { state.toggle() })
                    }

                VideoPlayer(
                    source,
                    pointerModifier,
                    state = state,
                )

                // The spinner also covers a ready player while an external open is in progress, so
                // the play icon never shows under it.
                if (state.ready && !busy) {
                    // The play icon marks a manual pause only. A finished video shows no overlay.
                    if (!state.playWhenReady && !state.ended) {
                        Icon(
                            XionIcons.playArrow,
                            null,
                            modifier = Modifier
                                .align(Alignment.Center)
                                .size(88.dp),
                            tint = Color.White.copy(alpha = 0.8f),
                        )
                    }
                } else {
                    Column(
                        modifier = Modifier.align(Alignment.Center),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        CircularProgressIndicator(color = Color.White)

                        Spacer(Modifier.height(12.dp))

                        Text(
                            text = if (state.preparing) {
                                PlaybackPosterLoadingLabel
                            } else {
                                "Загружаем видео…"
                            },
                            color = Color.White,
                            style = MaterialTheme.typography.bodyLarge,
                        )
                    }
                }

                TooltipArea(
                    tooltip = {
                        Surface(
                            color = Color.Black.copy(alpha = 0.8f),
                            shape = RoundedCornerShape(4.dp),
                        ) {
                            Text("Перемотка", Modifier.padding(8.dp), color = Color.White)
                        }
                    },
                    modifier = Modifier.align(Alignment.BottomCenter),
                ) {
                    Slider(
                        value = if (state.durationMs > 0) state.positionMs.toFloat() / state.durationMs else 0f,
                        onValueChange = { state.seekTo((it * state.durationMs).toLong()) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp),
                    )
                }
            } else {
                Column(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(32.dp)
                        .widthIn(max = 460.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Box(
                        modifier = Modifier
                            .size(56.dp)
                            .background(
                                Color.White.copy(alpha = 0.15f),
                                CircleShape,
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            XionIcons.videocam,
                            null,
                            tint = Color.White,
                        )
                    }

                    Spacer(Modifier.height(16.dp))

                    Text(
                        text = errorText,
                        color = Color.White,
                        style = MaterialTheme.typography.bodyLarge,
                        textAlign = TextAlign.Center,
                    )

                    // No button is offered without a local file, or when the error itself says
                    // that no program can open the video.
                    if (localUri != null && errorText != NoExternalPlayerMessage) {
                        Spacer(Modifier.height(16.dp))

                        TextButton(
                            ::openExternally,
                            modifier = Modifier.pointerHoverIcon(PointerIcon.Hand),
                            enabled = !busy,
                        ) {
                            Text("Открыть снаружи", color = Color.White)
                        }
                    }
                }
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.Black.copy(alpha = 0.45f))
                    .padding(horizontal = 4.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(
                    onClick = onDismiss,
                    modifier = Modifier.pointerHoverIcon(PointerIcon.Hand),
                ) {
                    Icon(
                        XionIcons.close,
                        null,
                        tint = Color.White,
                    )
                }

                Spacer(Modifier.weight(1f))

                // The menu holds only the external-open item, so it is hidden when there is no
                // local file to open.
                if (localUri != null) {
                    Box {
                        IconButton(
                            onClick = { menuExpanded = true },
                            modifier = Modifier.pointerHoverIcon(PointerIcon.Hand),
                        ) {
                            Icon(
                                XionIcons.moreVert,
                                null,
                                tint = Color.White,
                            )
                        }

                        FloatingContextMenu(
                            expanded = menuExpanded,
                            onDismissRequest = { menuExpanded = false },
                        ) {
                            ContextMenuItem(
                                text = "Открыть снаружи",
                                leadingIcon = XionIcons.openInNew,
                                onClick = {
                                    menuExpanded = false
                                    openExternally()
                                },
                            )
                        }
                    }
                }
            }
        }
    }
}
