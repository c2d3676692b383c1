/*
 * Wraps the content in a pull-to-refresh container and adds desktop handling so that a mouse drag
 * can pull it, while a mouse wheel cannot. Pointer handlers keep the gate's pressed flag current.
 * The gate then eats leftover scroll from the content unless a button is held. Meanwhile, a
 * vertical draggable feeds raw drag deltas and a final fling into the nested-scroll chain through
 * the dispatcher.
 */
package ru.garsario.garsario.ui.motion

import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.PullToRefreshState
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollDispatcher
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.unit.Velocity

@OptIn(ExperimentalMaterial3Api::class, ExperimentalComposeUiApi::class)
@Composable
fun DesktopPullToRefreshBox(
    isRefreshing: Boolean,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
    state: PullToRefreshState = rememberPullToRefreshState(),
    content: @Composable BoxScope.() -> Unit
) {
    // Remembered so that the pressed flag and the connection stay one instance across
    // recompositions, shared by both pointer handlers and the nestedScroll.
    val gate = remember { DragRefreshGate() }
    // Lists don't scroll under a mouse drag on the desktop, so the drag is handed to the pull here.
    val mouse = remember { NestedScrollDispatcher() }
    PullToRefreshBox(
        isRefreshing = isRefreshing,
        onRefresh = onRefresh,
        modifier = modifier,
        state = state
    ) {
        Box(
            Modifier
                .fillMaxSize()
                .onPointerEvent(PointerEventType.Press, PointerEventPass.Initial) { gate.pressed = true }
                .onPointerEvent(PointerEventType.Release, PointerEventPass.Initial) { gate.pressed = it.changes.any { c -> c.pressed } }
                .nestedScroll(gate, mouse)
                .draggable(
                    rememberDraggableState { mouse.dispatchPostScroll(Offset.Zero, Offset(0f, it), NestedScrollSource.UserInput) },
                    Orientation.Vertical,
                    onDragStopped = { mouse.dispatchPreFling(Velocity(0f, it)) },
                )
        ) { content() }
    }
}

// Swallows leftover user scroll while no pointer is pressed (e.g. mouse wheel),
// so only a real drag can reach the pull-to-refresh parent.
private class DragRefreshGate : NestedScrollConnection {
    var pressed = false
    /**
     * For example, a wheel leaves 40 px unused at the list top with no button down: this returns
     * (0, 40), so the parent gets nothing.
     */
    override fun onPostScroll(
        consumed: Offset,
        available: Offset,
        source: NestedScrollSource
    ): Offset = if (!pressed && source == NestedScrollSource.UserInput) available else Offset.Zero
}
