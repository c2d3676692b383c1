package ru.garsario.garsario.feature.calls.screen

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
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
