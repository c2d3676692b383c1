/*
 * Pans a zoomed image by adding each pointer move to a shared offset, which clampOffset bounds by
 * the current scale and this region's size.
 */
package ru.garsario.garsario.feature.chats.ui.media.view

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange

/** Pan (drag) the zoomed image; consumes the event only while actually zoomed. */
internal suspend fun AwaitPointerEventScope.zoomableImageGesture(
    scale: MutableFloatState,
    offset: MutableState<Offset>,
) {
    awaitFirstDown(requireUnconsumed = false)
    // A scale of 1.01 or less counts as unzoomed, so 1.005 returns here and never pans.
    if (scale.floatValue <= 1.01f) return
    do {
        val event = awaitPointerEvent()
        // Only the first pointer drives the pan, and an event with no changes ends the gesture.
        val change = event.changes.firstOrNull() ?: return
        val pan = change.positionChange()
        if (pan != Offset.Zero) {
            offset.value = clampOffset(
                offset.value + pan,
                scale.floatValue,
                size.width.toFloat(),
                size.height.toFloat(),
            )
            // Consumed only after real movement, so a still press stays available to other
            // handlers.
            change.consume()
        }
    } while (event.changes.any { it.pressed })
}
