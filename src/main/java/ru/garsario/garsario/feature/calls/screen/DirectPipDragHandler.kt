package ru.garsario.garsario.feature.calls.screen

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Drag-and-drop on the PIP: drag moves it with the finger; the finger release snaps
 * to the nearest corner.
 */
internal fun directPipDragHandler(
    pos: Animatable<Offset, AnimationVector2D>,
    scope: CoroutineScope,
    currentCorners: State<List<Offset>>,
    corner: MutableIntState,
    resizedPosition: MutableState<Offset?>,
): PointerInputEventHandler = PointerInputEventHandler {
    // Corner choice compares squared distances, which rank the same as true distances without a
    // square root; minBy throws if the corner list is empty. Each drag delta launches its own
    // snapTo, which stops a running release animation, so grabbing the PIP mid-spring takes over
    // at once.
    detectDragGestures(
        onDragEnd = {
            val here = pos.value
            val cs = currentCorners.value
            corner.intValue = cs.indices.minBy { (cs[it] - here).getDistanceSquared() }
            // Release — snap into the nearest corner and drop the resizedPosition override.
            resizedPosition.value = null
            scope.launch { pos.animateTo(cs[corner.intValue], spring()) }
        },
        onDrag = { change, drag ->
            change.consume()
            // No clamping while dragging; the PIP follows the pointer.
            scope.launch { pos.snapTo(pos.value + drag) }
        },
    )
}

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
                        width = pipDp * this@DirectPipDragHandler.density.density,
                        height = pipDp * this@DirectPipDragHandler.density.density * PIP_H.value / PIP_W.value,
                    )
                val next = resizePip(
                    frame, handle, drag.x, drag.y,
                    left = PIP_MARGIN.value * this@DirectPipDragHandler.density.density,
                    top = PIP_MARGIN.value * this@DirectPipDragHandler.density.density,
                    right = (containerWidth - PIP_MARGIN.value) * this@DirectPipDragHandler.density.density,
                    bottom = (containerHeight - bottomInset - PIP_MARGIN.value) * this@DirectPipDragHandler.density.density,
                    minimumWidth = 72f * this@DirectPipDragHandler.density.density,
                    maximumWidth = maximumWidth * this@DirectPipDragHandler.density.density,
                )
                requestedWidth.floatValue = next.width / this@DirectPipDragHandler.density.density
                resizedPosition.value = Offset(next.x, next.y)
            },
        )
    }
}
