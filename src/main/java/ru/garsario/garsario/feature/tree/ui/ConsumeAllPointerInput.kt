package ru.garsario.garsario.feature.tree.ui

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Поглощает все события указателя, не давая им дойти до других обработчиков.
internal object ConsumeAllPointerInput : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            while (true) {
                // This loop never exits by itself; it ends only when the pointer-input coroutine
                // is cancelled.
                awaitPointerEvent().changes.forEach { it.consume() }
            }
        }
    }
}
