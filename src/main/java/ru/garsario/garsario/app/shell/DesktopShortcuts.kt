/*
 * Turns window key presses into Shortcut values and publishes them on a shared flow for a
 * collector elsewhere. handle ignores everything but key-down events, maps Ctrl and Alt
 * combinations to one shortcut, and returns whether the press was taken.
 */
package ru.garsario.garsario.app.shell

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * Шина шорткатов окна: [handle] переводит нажатие клавиш в [Shortcut],
 * а сборщик [events] выбирает действие по текущему экрану правой панели.
 */
object DesktopShortcuts {
    /**
     * Up to four shortcuts wait for a slow collector; a fifth drops the oldest, so tryEmit never
     * fails for lack of room.
     */
    private val _events =
        MutableSharedFlow<Shortcut>(
            extraBufferCapacity = 4,
            onBufferOverflow = BufferOverflow.DROP_OLDEST,
        )
    val events: SharedFlow<Shortcut> get() = _events

    fun handle(e: KeyEvent): Boolean {
        if (e.type != KeyEventType.KeyDown) return false
        val shortcut =
            when {
                // Ctrl+Shift+F — поиск в открытом чате, Ctrl+F — поиск по чатам
                e.isCtrlPressed && !e.isShiftPressed && e.key == Key.N -> Shortcut.NewChat
                // Shift is checked both ways so Ctrl+Shift+F and Ctrl+F reach different shortcuts;
                // the Alt arrow branches ignore Ctrl and Shift.
                e.isCtrlPressed && e.isShiftPressed && e.key == Key.F -> Shortcut.SearchInChat
                e.isCtrlPressed && !e.isShiftPressed && e.key == Key.F -> Shortcut.SearchChats
                e.isCtrlPressed && !e.isShiftPressed && e.key == Key.E -> Shortcut.Archive
                e.isAltPressed && e.key == Key.DirectionUp -> Shortcut.PrevChat
                e.isAltPressed && e.key == Key.DirectionDown -> Shortcut.NextChat
                else -> return false
            }
        // Any unmatched key returned false above, so only a mapped shortcut reaches this emit and
        // its result.
        return _events.tryEmit(shortcut)
    }
}
