package ru.garsario.garsario.feature.calls.screen

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/**
 * Тач по контенту: когда панель скрыта, первое нажатие её возвращает, а не жмёт
 * нижележащие кнопки. Коллбеки читаются через State-обёртки. Если панель
 * закреплена (chromeOverride != null), тап идёт кнопкам.
 */
internal class ContentTouchHandler(
    private val chromeOverride: Boolean?,
    private val shown: MutableState<Boolean>,
    private val endBarBounds: MutableState<Rect>,
    private val reveal: State<() -> Int>,
    private val onTouch: State<() -> Int>,
) {
    suspend fun AwaitPointerEventScope.handle() {
        /* нажатие в границах нижней панели завершения не перехватывается —
         * оно идёт её кнопкам. */
        val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
        // The press is swallowed only when the bar is hidden, not pinned, and outside the end bar.
        if (!shown.value && chromeOverride == null && !endBarBounds.value.contains(down.position)) {
            // Consuming here keeps buttons underneath from acting on this press.
            down.consume()
            reveal.value()
        } else {
            onTouch.value()
        }
    }
}
