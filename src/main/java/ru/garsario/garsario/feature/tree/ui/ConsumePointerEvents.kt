package ru.garsario.garsario.feature.tree.ui

import androidx.compose.ui.input.pointer.PointerInputEventHandler

/**
 * Поглощает все pointer-события в области модификатора, чтобы они не доходили до родителя.
 */
internal val ConsumePointerEvents: PointerInputEventHandler = PointerInputEventHandler {
    awaitPointerEventScope {
        // Ends only on cancellation; events consumed in the Main pass arrive at parents already
        // consumed.
        while (true) awaitPointerEvent().changes.forEach { it.consume() }
    }
}
