/*
 * Takes taps on an element and does nothing with them.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

object TapPointerHandler : PointerInputEventHandler {
    override suspend operator fun PointerInputScope.invoke() =
        detectTapGestures { /* taps are ignored */ }
}
