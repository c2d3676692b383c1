/*
 * Requests focus on every pointer press, reading events on the Initial pass so it sees them before
 * child handlers; the loop runs until the gesture coroutine is cancelled.
 */
package ru.garsario.garsario.feature.statuses.ui

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType

internal suspend fun AwaitPointerEventScope.requestFocusOnPress(focus: FocusRequester) {
    while (true) {
        val evt = awaitPointerEvent(PointerEventPass.Initial)
        if (evt.type == PointerEventType.Press) {
            // Errors from requestFocus are swallowed so the loop keeps running.
            runCatching { focus.requestFocus() }
        }
    }
}
