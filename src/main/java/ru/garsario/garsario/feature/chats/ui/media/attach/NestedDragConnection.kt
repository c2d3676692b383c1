/*
 * Lets a parent take vertical nested scroll and fling before a child does, so the content follows
 * a drag.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity

private class NestedDragConnection(
    private val consumeScroll: State<(Float) -> Boolean>,
    private val currentMove: State<(Float) -> Unit>,
    private val isDragging: State<() -> Boolean>,
    private val currentSettle: State<() -> Unit>,
) : NestedScrollConnection {
    override fun onPreScroll(
        available: Offset,
        source: NestedScrollSource,
    ): Offset {
        // Only user-input scroll is offered to consumeScroll, using the vertical amount alone.
        // With available.y of -12, a true answer moves by -12 and reports Offset(0, -12), so the
        // child gets none of it.
        if (source == NestedScrollSource.UserInput && consumeScroll.value(available.y)) {
            currentMove.value(available.y)
            return Offset(0f, available.y)
        }
        return Offset.Zero
    }

    /**
     * A fling during a drag settles the parent and takes all vertical velocity, while horizontal
     * velocity is left for the child.
     */
    override suspend fun onPreFling(available: Velocity): Velocity {
        if (!isDragging.value()) return Velocity.Zero
        currentSettle.value()
        return Velocity(0f, available.y)
    }
}
