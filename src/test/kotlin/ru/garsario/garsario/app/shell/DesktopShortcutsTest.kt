/*
 * Checks that DesktopShortcuts turns the window's modifier key combinations into Shortcut events
 * and leaves other keys unhandled. A collector on an unconfined test dispatcher records the
 * events, and the order must match Shortcut's declaration order.
 */
package ru.garsario.garsario.app.shell

import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.runTest

/**
 * Opt-in is needed to build a KeyEvent directly.
 */
@OptIn(InternalComposeUiApi::class)
class DesktopShortcutsTest {
    @Test
    fun `window keys become shell shortcuts and other keys pass through`() = runTest {
        val seen = mutableListOf<Shortcut>()
        // The collector starts at once on an unconfined dispatcher, so it is subscribed before the
        // first handle call and records each event immediately.
        val job = launch(UnconfinedTestDispatcher(testScheduler)) { DesktopShortcuts.events.collect { seen += it } }
        assertTrue(DesktopShortcuts.handle(KeyEvent(Key.N, KeyEventType.KeyDown, isCtrlPressed = true)))
        assertTrue(DesktopShortcuts.handle(KeyEvent(Key.F, KeyEventType.KeyDown, isCtrlPressed = true)))
        assertTrue(DesktopShortcuts.handle(KeyEvent(Key.F, KeyEventType.KeyDown, isCtrlPressed = true, isShiftPressed = true)))
        assertTrue(DesktopShortcuts.handle(KeyEvent(Key.E, KeyEventType.KeyDown, isCtrlPressed = true)))
        assertTrue(DesktopShortcuts.handle(KeyEvent(Key.DirectionUp, KeyEventType.KeyDown, isAltPressed = true)))
        assertTrue(DesktopShortcuts.handle(KeyEvent(Key.DirectionDown, KeyEventType.KeyDown, isAltPressed = true)))
        // Key-up events and unmodified keys return false and emit nothing.
        assertFalse(DesktopShortcuts.handle(KeyEvent(Key.N, KeyEventType.KeyUp, isCtrlPressed = true)))
        assertFalse(DesktopShortcuts.handle(KeyEvent(Key.N, KeyEventType.KeyDown)))
        job.cancel()
        // The six accepted combinations must map one-to-one, in order, onto every Shortcut entry.
        assertEquals(Shortcut.entries.toList(), seen)
    }
}
