/*
 * Watches every pointer event on the host and calls the scene's interrupt whenever input begins or
 * continues. The loop runs for as long as the pointer-input coroutine lives.
 */
package ru.garsario.garsario.ui.wallpaper

import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Нажатие, прокрутка или зажатый указатель прерывают сцену; события читаются на проходе Initial и не поглощаются.
internal class AutumnHostPointerHandler(
    private val scene: AutumnAnchors,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            while (true) {
                val event = awaitPointerEvent(PointerEventPass.Initial)
                // A change with pressed true also counts, so a held, moving finger calls interrupt
                // again on each move event, not only on the first press.
                if (event.type == PointerEventType.Press ||
                    event.type == androidx.compose.ui.input.pointer.PointerEventType.Scroll ||
                    event.changes.any { it.pressed }
                ) {
                    // This can run many times during one gesture, once per matching event.
                    scene.interrupt()
                }
            }
        }
    }
}
