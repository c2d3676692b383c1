package ru.garsario.garsario.feature.calls.screen

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType

/**
 * Pointer move/enter over the screen: while the chrome is hidden and not overridden
 * (`!shown && chromeOverride==null`) it only reveals the chrome; otherwise it counts
 * as a touch on the already visible chrome.
 */
internal suspend fun AwaitPointerEventScope.awaitChromeTouch(
    chromeOverride: Boolean?,
    shown: MutableState<Boolean>,
    reveal: State<() -> Int>,
    onTouch: State<() -> Int>,
) {
    while (true) {
        // Initial pass sees the event before child controls, and nothing here consumes it, so they
        // still receive it.
        val e = awaitPointerEvent(PointerEventPass.Initial)
        if (e.type != PointerEventType.Move && e.type != PointerEventType.Enter) continue
        // A reveal replaces onTouch, so the first move over hidden chrome only shows it.
        if (!shown.value && chromeOverride == null) {
            reveal.value()
            continue
        }
        onTouch.value()
    }
}
