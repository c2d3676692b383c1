package ru.garsario.garsario.app

import androidx.compose.runtime.State
import androidx.compose.ui.window.FrameWindowScope

/**
 * Reads the badge once per call, so the caller must call again to reflect a new count.
 */
private suspend fun applyTaskbarBadge(windowScope: FrameWindowScope, badge: State<Int>) {
    setTaskbarBadge(windowScope.window, badge.value)
}
