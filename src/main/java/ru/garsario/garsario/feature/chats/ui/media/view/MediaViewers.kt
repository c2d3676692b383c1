package ru.garsario.garsario.feature.chats.ui.media.view

import androidx.compose.foundation.focusable
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.ui.MediaDialog093
import ru.garsario.garsario.ui.platform.BackHandler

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
    MediaDialog093(
        onDismiss = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        photoViewerDialogContent(start, images, onDismiss)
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
