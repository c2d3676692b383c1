/*
 * Waits for each pointer event in the Initial pass and, on every press, requests focus for the
 * given requester, leaving the event unconsumed.
 */
package ru.garsario.garsario.feature.chats.ui.media.view

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType

private suspend fun AwaitPointerEventScope.viewerKeyFocus(focus: FocusRequester) {
    while (true) {
        val e = awaitPointerEvent(PointerEventPass.Initial)
        // runCatching swallows any requestFocus failure so later presses still retry.
        if (e.type == PointerEventType.Press) runCatching { focus.requestFocus() }
    }
}
