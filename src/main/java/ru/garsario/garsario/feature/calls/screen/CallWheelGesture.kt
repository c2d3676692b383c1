/*
 * Turns a single pointer's touch into tap, long-press hold, drag, release and cancel callbacks for
 * the call wheel. Each gesture has two phases. First, pointer events are watched until a release,
 * a cancellation, a move beyond touch slop, or the long-press timeout. Then, unless the gesture
 * already ended as a tap or cancel, moves are streamed to the drag callback until the pointer
 * lifts or is lost. The callbacks are read through updated State holders, so the pointer handler
 * keeps running while the callbacks change.
 */
package ru.garsario.garsario.feature.calls.screen

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange

@Composable
internal fun Modifier.callWheelGesture(
    onTap: () -> Unit,
    onHold: (Offset) -> Unit,
    onDrag: (Offset, Boolean) -> Unit,
    onRelease: (Boolean, Boolean) -> Unit,
    onCancel: () -> Unit,
): Modifier {
    val currentOnTap = rememberUpdatedState(onTap)
    val currentOnHold = rememberUpdatedState(onHold)
    val currentOnDrag = rememberUpdatedState(onDrag)
    val currentOnRelease = rememberUpdatedState(onRelease)
    val currentOnCancel = rememberUpdatedState(onCancel)
    // The keys are State objects that stay the same across recompositions, so the handler is built
    // once and reads the latest lambdas through .value.
    val gesture = remember(currentOnDrag, currentOnCancel, currentOnTap, currentOnHold, currentOnRelease) {
        PointerInputEventHandler {
            awaitEachGesture {
                // With requireUnconsumed = false, the gesture still starts when a child has
                // already consumed the down event.
                val down = awaitFirstDown(requireUnconsumed = false)
                var sawCancellation = false
                var sawRelease = false
                var isHold = false
                var moved = false
                var accumulatedDelta = Offset.Zero
                try {
                    // Ends on release, cancellation or a drag past touch slop; null when the long-press timeout elapses.
                    val beforeHold = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
                        while (true) {
                            val event = awaitPointerEvent()
                            val pointer = event.changes.firstOrNull { it.id == down.id }
                            // A pointer that is missing from the event, or that was consumed
                            // elsewhere, counts as the gesture being taken away.
                            if (pointer == null || pointer.isConsumed) {
                                sawCancellation = true
                                break
                            }

                            if (!pointer.pressed) {
                                sawRelease = true
                                pointer.consume()
                                break
                            }

                            accumulatedDelta += pointer.positionChange()
                            // The deltas add up until they pass the slop. For example, with a slop
                            // of 8, moves of 5 and then 5 give a distance of 10, so the whole
                            // accumulated offset is reported once with isHold false.
                            if (accumulatedDelta.getDistance() > viewConfiguration.touchSlop) {
                                moved = true
                                pointer.consume()
                                currentOnDrag.value(accumulatedDelta, false)
                                break
                            }
                        }
                    }

                    if (sawCancellation) {
                        currentOnCancel.value()
                        return@awaitEachGesture
                    }

                    if (sawRelease) {
                        currentOnTap.value()
                        return@awaitEachGesture
                    }

                    // Null means that none of the breaks ran before the timeout, so the hold is
                    // reported at the current finger position. A drag past slop returns Unit
                    // instead and skips the hold.
                    if (beforeHold == null) {
                        isHold = true
                        currentOnHold.value(down.position + accumulatedDelta)
                    }

                    while (true) {
                        val event = awaitPointerEvent()
                        val pointer = event.changes.firstOrNull { it.id == down.id }
                        if (pointer == null || pointer.isConsumed) {
                            sawCancellation = true
                            currentOnCancel.value()
                            return@awaitEachGesture
                        }

                        if (!pointer.pressed) {
                            pointer.consume()
                            sawRelease = true
                            currentOnRelease.value(isHold, moved)
                            return@awaitEachGesture
                        }

                        // In this phase each event's own delta is reported, not a running total.
                        // Every move is consumed, so handlers further down see none of it.
                        val delta = pointer.positionChange()
                        if (delta != Offset.Zero) {
                            moved = true
                            currentOnDrag.value(delta, isHold)
                        }
                        pointer.consume()
                    }
                } finally {
                    // This runs when the coroutine is cancelled without a release or cancel, for
                    // example when pointer input restarts, so callers always get onCancel.
                    if (!sawRelease && !sawCancellation) {
                        currentOnCancel.value()
                    }
                }
            }
        }
    }

    return this.pointerInput(Unit, gesture)
}
