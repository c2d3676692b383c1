package ru.garsario.garsario.feature.chats.ui.media.common

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.role

/**
 * Tap that NEVER fires once a press has held past the long-press timeout.
 * It settles only clean SHORT taps:
 *  - short press + release  → [onTap]
 *  - long press + release   → nothing
 *  - finger slides away     → nothing (cancel)
 *
 * Shows a ripple while pressed and exposes the node as a button with a click action.
 */
fun Modifier.quickTap(label: String? = null, onTap: () -> Unit): Modifier = composed {
    val interaction = remember { MutableInteractionSource() }
    // The pointer block is keyed only on the interaction source, so it reads the latest onTap
    // through this state instead of restarting on every recomposition.
    val tap = androidx.compose.runtime.rememberUpdatedState(onTap)
    indication(interaction, androidx.compose.material3.ripple())
        .pointerInput(interaction) {
            awaitShortTaps(
                onPress = { interaction.tryEmit(it) },
                onRelease = { p, _ ->
                    interaction.tryEmit(PressInteraction.Release(p))
                    tap.value()
                },
                onCancel = { interaction.tryEmit(PressInteraction.Cancel(it)) },
            )
        }
        .semantics(mergeDescendants = false) {
            role = Role.Button
            // Accessibility clicks skip the gesture path, so they always fire onTap, with no
            // long-press suppression; true reports the action as handled.
            onClick(label = label) {
                tap.value()
                true
            }
        }
}

/**
 * Short-tap → [onTap] with the tap's x and the container width;
 * suppressed on long hold, like [quickTap].
 */
fun Modifier.quickTapAt(onTap: (x: Float, width: Float) -> Unit): Modifier = composed {
    val tap = androidx.compose.runtime.rememberUpdatedState(onTap)
    // The Unit key keeps one gesture loop; the width is read at release time, so a tap at x 250 on
    // a 1000 px node gives onTap(250f, 1000f).
    pointerInput(Unit) {
        awaitShortTaps(
            onPress = {},
            onRelease = { _, at -> tap.value(at.x, size.width.toFloat()) },
            onCancel = {},
        )
    }
}

private suspend fun PointerInputScope.awaitShortTaps(
    onPress: (PressInteraction.Press) -> Unit,
    onRelease: (PressInteraction.Press, Offset) -> Unit,
    onCancel: (PressInteraction.Press) -> Unit,
) {
    awaitEachGesture {
        // Downs already consumed by a child are ignored.
        val down = awaitFirstDown(requireUnconsumed = true)
        val press = PressInteraction.Press(down.position)
        onPress(press)
        // A press still held after the long-press timeout yields null and is cancelled.
        val up = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
            // Null here also covers a drag out of bounds or a consumed up, so those cancel too.
            waitForUpOrCancellation()
        }
        if (up != null) {
            // Consuming the release keeps outer gesture detectors from handling it as well.
            up.consume()
            onRelease(press, up.position)
        } else {
            onCancel(press)
        }
    }
}
