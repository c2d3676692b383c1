/*
 * Pushes the desired visibility onto the real AWT window and then reports the result to
 * AppVisibility.
 */
package ru.garsario.garsario.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowState
import java.awt.Frame
import ru.garsario.garsario.core.push.AppVisibility

internal suspend fun syncWindowState(state: WindowState, windowScope: FrameWindowScope, visibility: AppVisibility, visibleState: MutableState<Boolean>) {
    if (visibleState.value) {
        state.isMinimized = false
        // Clear the iconified bit so the window comes back from the taskbar.
        if (windowScope.window.extendedState and Frame.ICONIFIED != 0) windowScope.window.extendedState = windowScope.window.extendedState and Frame.ICONIFIED.inv()
        // toFront and requestFocus run only when the window should be visible.
        windowScope.window.toFront()
        windowScope.window.requestFocus()
    }
    // The window is always reported as not minimized. It counts as focused only when it should be
    // visible and AWT says it holds focus, so a hidden window never counts as focused.
    visibility.setWindowState(visibleState.value, false, visibleState.value && windowScope.window.isFocused)
}
