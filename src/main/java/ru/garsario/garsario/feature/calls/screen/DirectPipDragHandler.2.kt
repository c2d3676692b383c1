package ru.garsario.garsario.feature.calls.screen

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density

/**
 * Drag handler for one PiP resize [handle]: every drag delta resizes the frame through
 * [resizePip], clamped to the container minus [PIP_MARGIN] and the bottom inset, with the
 * width kept between 72 dp and [maximumWidth]. The result is stored as the requested
 * width (dp) and the resized position (px).
 */
private class DirectPipDragHandler(
    private val pos: Animatable<Offset, AnimationVector2D>,
    private val maximumWidth: Float,
    private val density: Density,
    private val handle: PipHandle,
    private val containerWidth: Float,
    private val containerHeight: Float,
    private val bottomInset: Float,
    private val resizedPosition: MutableState<Offset?>,
    private val requestedWidth: MutableFloatState,
) : PointerInputEventHandler {
    /**
     * Each gesture is handed to detectDragGestures. Every onDrag delta is applied against the last
     * resized frame, so successive deltas build on each other instead of restarting from the
     * animated position.
     */
    override suspend fun PointerInputScope.invoke() {
        // minOf(72f, maximumWidth) keeps the coerceIn range valid when maximumWidth is under 72
        // dp. Otherwise coerceIn would throw. Example: requested 120 dp at density 2 gives a 240
        // px wide frame.
        detectDragGestures(
            onDrag = { change, drag ->
                change.consume()
                val pipDp = requestedWidth.value.coerceIn(minOf(72f, maximumWidth), maximumWidth)
                // Resizing runs in pixels; dp values are converted at the boundary.
                val frame =
                    PipRect(
                        x = (resizedPosition.value ?: pos.value).x,
                        y = (resizedPosition.value ?: pos.value).y,
                        width = pipDp * density.density,
                        height = pipDp * density.density * PIP_H / PIP_W,
                    )
                val next = resizePip(
                    frame, handle, drag.x, drag.y,
                    containerLeftPx = PIP_MARGIN * density.density,
                    containerTopPx = PIP_MARGIN * density.density,
                    containerRightPx = (containerWidth - PIP_MARGIN) * density.density,
                    containerBottomPx = (containerHeight - bottomInset - PIP_MARGIN) * density.density,
                    minimumWidthPx = 72f * density.density,
                    maximumWidthPx = maximumWidth * density.density,
                )
                requestedWidth.floatValue = next.width / density.density
                resizedPosition.value = Offset(next.x, next.y)
            },
        )
    }
}
