package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * В каждом жесте ждёт первое нажатие (в том числе уже поглощённое) на проходе
 * [PointerEventPass.Initial] и поглощает его, чтобы дочерние обработчики его не получили.
 */
internal object TapDownGestureHandler : PointerInputEventHandler {
    /**
     * The handler restarts for every new gesture after all pointers lift, so each first touch is
     * intercepted.
     */
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // requireUnconsumed = false also catches a touch already consumed elsewhere; consuming
            // it on the parent-first Initial pass keeps children from seeing it.
            awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial).consume()
        }
    }
}
