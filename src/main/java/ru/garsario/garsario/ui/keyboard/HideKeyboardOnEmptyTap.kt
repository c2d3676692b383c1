/*
 * Watches each gesture in the final pointer pass, after children have had their chance to consume
 * it. It acts only when the tracked pointer lifts unconsumed within the touch slop.
 */
package ru.garsario.garsario.ui.keyboard

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController

// Tapping any empty area of the screen dismisses the on-screen keyboard and
// clears the current focus. Taps already consumed by a child (text field,
// button) and drags beyond the touch slop are left untouched.
internal fun Modifier.hideKeyboardOnEmptyTap(): Modifier = composed {
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // Rebuilt only when the keyboard controller or focus manager changes, so recompositions reuse
    // the same handler.
    val handler = remember(keyboardController, focusManager) {
        PointerInputEventHandler {
            awaitEachGesture {
                // Consumed downs are still received here so the next line can skip them
                // explicitly.
                val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Final)
                if (down.isConsumed) return@awaitEachGesture
                var totalMovement = 0f
                while (true) {
                    val event = awaitPointerEvent(PointerEventPass.Final)
                    // If the tracked pointer is missing from an event, the gesture is dropped.
                    val change = event.changes.firstOrNull { it.id == down.id } ?: return@awaitEachGesture
                    // Movement is summed along the path rather than measured start-to-end, so
                    // moving 5px out and back counts as 10px.
                    totalMovement += change.positionChange().getDistance()
                    if (totalMovement > viewConfiguration.touchSlop) return@awaitEachGesture
                    if (!change.pressed) {
                        if (!change.isConsumed) {
                            // The controller may be null; focus is still cleared.
                            keyboardController?.hide()
                            focusManager.clearFocus()
                        }
                        return@awaitEachGesture
                    }
                }
            }
        }
    }
    pointerInput(Unit, handler)
}
