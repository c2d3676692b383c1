/*
 * Brings the window back into view when a positive count arrives. A count of zero or less changes
 * nothing.
 */
package ru.garsario.garsario.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.WindowState

internal suspend fun restoreWindowOnCount(count: Int, state: WindowState, visibleState: MutableState<Boolean>) {
    if (count > 0) {
        visibleState.value = true
        state.isMinimized = false
    }
}
