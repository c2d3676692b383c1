/*
 * Reports window focus changes to AppVisibility, and also notifies runtime diagnostics through the
 * Xion graph when focus is gained.
 */
package ru.garsario.garsario.app

import androidx.compose.ui.window.FrameWindowScope
import java.awt.event.WindowEvent
import java.awt.event.WindowFocusListener
import ru.garsario.garsario.app.di.Xion
import ru.garsario.garsario.core.push.AppVisibility

class WindowFocusReporter(private val visibility: AppVisibility, private val windowScope: FrameWindowScope) : WindowFocusListener {
    override fun windowGainedFocus(e: WindowEvent) {
        reportVisibility(visibility, windowScope)
        // Only gaining focus triggers onResumed. Losing focus just reports visibility again.
        Xion.graph.runtimeDiagnostics().onResumed()
    }

    override fun windowLostFocus(e: WindowEvent) {
        reportVisibility(visibility, windowScope)
    }
}
