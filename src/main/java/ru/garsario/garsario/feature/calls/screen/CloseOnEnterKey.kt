package ru.garsario.garsario.feature.calls.screen

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import ru.garsario.garsario.core.calls.engine.CallEngine

/** Enter/Пробел при отпускании клавиши — закрыть меню и вернуться в звонок. */
private class CloseOnEnterKey(
    private val available: Boolean,
    private val engine: CallEngine,
    private val expanded: MutableState<Boolean>,
    private val submenu: MutableState<Boolean>,
    private val selected: MutableState<Int>,
    private val gesture: MutableState<Boolean>,
) : Function1<KeyEvent, Boolean> {
    override fun invoke(event: KeyEvent): Boolean {
        // Acts only on KeyUp, so one press fires once; when unavailable, every key goes
        // unconsumed.
        if (available && event.type == KeyEventType.KeyUp && (event.key == Key.Enter || event.key == Key.Spacebar)) {
            // Menu state is reset before the call screen opens.
            closeFloatingCallReturn(expanded, submenu, selected, gesture)
            engine.openCallScreen()
            // Returning true consumes the key so other handlers don't see it.
            return true
        }
        // All other keys return false and keep propagating.
        return false
    }
}
