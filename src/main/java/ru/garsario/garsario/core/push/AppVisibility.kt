/*
 * Keeps a single foreground flag in a StateFlow. Window listeners update it through
 * setWindowState, and start() seeds it from the window that currently has focus. Callers either
 * read isForeground() or collect foreground.
 */
package ru.garsario.garsario.core.push

import java.awt.Frame
import java.awt.KeyboardFocusManager
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Whether the app is in the foreground: its window is shown, not minimised and focused. The window
 * listeners report every change through [setWindowState].
 */
@Singleton
class AppVisibility @Inject constructor() {
    /**
     * Starts false, so the app counts as background until a report or start() says otherwise.
     */
    private val _foreground = MutableStateFlow(false)
    val foreground: StateFlow<Boolean> = _foreground.asStateFlow()

    fun isForeground(): Boolean = _foreground.value

    fun setWindowState(visible: Boolean, minimized: Boolean, focused: Boolean) {
        _foreground.value = visible && !minimized && focused
    }

    /** Takes the state of a window that was already active before any listener reported it. */
    fun start() {
        // If no window is active, or the active one is not a Frame, the flag is left as it was.
        val window = KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow as? Frame ?: return
        // The active window is focused by definition, so focused is passed as true. An iconified
        // frame still yields false.
        setWindowState(window.isShowing, window.extendedState and Frame.ICONIFIED != 0, true)
    }
}
