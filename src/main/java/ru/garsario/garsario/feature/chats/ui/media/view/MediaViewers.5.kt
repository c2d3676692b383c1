package ru.garsario.garsario.feature.chats.ui.media.view

import androidx.compose.foundation.focusable
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.feature.chats.ui.media.common.ChatMediaEntryPoint
import ru.garsario.garsario.ui.platform.DesktopActions
import ru.garsario.garsario.ui.platform.VideoPlayerState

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
            opening.externalFinished(success = true, opened = DesktopActions.openFile(file))
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            opening.externalFinished(success = false, opened = false)
        } finally {
            // This runs on success, failure and cancellation, so the busy flag never stays set.
            busy.value = false
        }
    }
}

/**
 * Attachments sharing a url get the same key.
 */
internal fun videoViewerKey(images: List<Attachment>, index: Int): Any =
    images[index].url

@Composable
private fun PagerScope.PagedMediaPage(
    images: List<Attachment>,
    pager: PagerState,
    page: Int,
) {
    ZoomableImage(images[page], active = pager.currentPage == page)
}
