/*
 * Turns vertical drag gestures into calls to begin, move, settle and cancel callbacks that are
 * held in State.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * The callbacks are read through .value when each event arrives, so the latest lambdas run without
 * restarting gesture detection.
 */
private class DragPointerHandler(
    private val currentBegin: State<() -> Unit>,
    private val currentSettle: State<() -> Unit>,
    private val currentCancel: State<() -> Unit>,
    private val currentMove: State<(Float) -> Unit>,
) : PointerInputEventHandler {
    override suspend operator fun PointerInputScope.invoke() =
        detectVerticalDragGestures(
            onDragStart = { currentBegin.value() },
            onDragEnd = { currentSettle.value() },
            onDragCancel = { currentCancel.value() },
            onVerticalDrag = { change, amount ->
                change.consume()
                currentMove.value(amount)
            },
        )
}
