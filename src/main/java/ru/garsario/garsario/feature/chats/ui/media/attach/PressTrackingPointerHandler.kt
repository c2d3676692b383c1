/*
 * Keeps a shared Boolean that reports whether any pointer is down over this element.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private class PressTrackingPointerHandler(private val pressed: MutableState<Boolean>) : PointerInputEventHandler {
    override suspend operator fun PointerInputScope.invoke() =
        awaitPointerEventScope {
            while (true) {
                // The Initial pass sees events before children, and nothing is consumed, so
                // children still get them.
                val event = awaitPointerEvent(PointerEventPass.Initial)
                // The value is true while at least one pointer is pressed.
                pressed.value = event.changes.any { it.pressed }
            }
        }
}
