/*
 * Detaches the focus and state reporters from the AWT window when the Compose effect that owns
 * them is disposed.
 */
package ru.garsario.garsario.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.window.FrameWindowScope

class ReporterListenerDisposer(private val windowScope: FrameWindowScope, private val focus: WindowFocusReporter, private val states: WindowStateReporter) : DisposableEffectResult {
    override fun dispose() {
        windowScope.window.removeWindowFocusListener(focus)
        windowScope.window.removeWindowStateListener(states)
        // WindowStateReporter is removed both as a state listener and as a window listener.
        windowScope.window.removeWindowListener(states)
    }
}
