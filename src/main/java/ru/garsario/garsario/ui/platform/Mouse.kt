/*
 * Pointer helpers for desktop UI: a right-click detector, a hover tracker and HoverMenuBox, which
 * combines them with a touch long-press detector so one callback opens an element's menu from
 * either mouse or touch. HoverMenuBox keeps a hovered flag fed by onHover and shows a small
 * clickable button over the top-end corner only while that flag is true. Its input paths run side
 * by side on the same Box and all end in the latest onLongPress.
 */
package ru.garsario.garsario.ui.platform

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

/** Calls [onClick] when the secondary (right) mouse button goes down over this element. */
fun Modifier.onRightClick(onClick: () -> Unit): Modifier = pointerInput(onClick) {
    // pointerInput is keyed on onClick, so a new lambda restarts this loop instead of leaving a
    // stale one in use.
    awaitPointerEventScope {
        while (true) {
            val event = awaitPointerEvent()
            // Only the press event counts, so a held right button fires once and not on every
            // move.
            if (event.type == PointerEventType.Press && event.buttons.isSecondaryPressed) {
                // Consuming the press keeps parents and other detectors from treating it as their
                // own click.
                event.changes.forEach { it.consume() }
                onClick()
            }
        }
    }
}

/** Reports true when the pointer enters this element and false when it leaves. */
fun Modifier.onHover(onChange: (Boolean) -> Unit): Modifier =
    onPointerEvent(PointerEventType.Enter) { onChange(true) }
        .onPointerEvent(PointerEventType.Exit) { onChange(false) }

/**
 * Opens an element's menu: a right click, a touch long press, or the small menu button shown in
 * the top-end corner while hovered. A disabled box shows plain [content].
 */
@Composable
fun HoverMenuBox(
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onLongPress: () -> Unit,
    content: @Composable () -> Unit,
) {
    // A disabled box has no hover state, handlers or menu button.
    if (!enabled) return Box(modifier) { content() }
    // pointerInput(Unit) never restarts, so it reads the latest onLongPress through this state
    // instead of the one it first captured.
    val open by rememberUpdatedState(onLongPress)
    var hovered by remember { mutableStateOf(false) }
    Box(
        modifier
            .onHover { hovered = it }
            .onRightClick { open() }
            .pointerInput(Unit) {
                // Touch only, and nothing is consumed, so taps and mouse drags still reach the
                // content and the parents.
                awaitEachGesture {
                    val down = awaitFirstDown(requireUnconsumed = false)
                    // Mouse and stylus presses end the gesture here; for them the menu comes from
                    // the right click or the hover button.
                    if (down.type != PointerType.Touch) return@awaitEachGesture
                    // ended is true when the finger lifts or the gesture is cancelled within the
                    // timeout, and null when the timeout passes first. For example, with a 500 ms
                    // timeout a 300 ms tap gives true and opens nothing.
                    val ended = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) { waitForUpOrCancellation(); true }
                    // open fires at the timeout while the finger is still down, not on release.
                    if (ended == null) open()
                }
            },
    ) {
        content()
        // hovered is set only by onHover, so touch-only use never shows the button.
        if (hovered) {
            // The button is placed after content, so it sits on top of the content in the Box.
            Box(
                Modifier.align(Alignment.TopEnd).padding(4.dp).clip(CircleShape)
                    .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.85f))
                    .clickable { open() },
            ) { lambda1995414167() }
        }
    }
}
