package ru.garsario.garsario.app

import androidx.compose.ui.window.FrameWindowScope
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import ru.garsario.garsario.core.push.AppVisibility

/**
 * Registered as both a state and a window listener, so one minimize can report visibility several
 * times.
 */
class WindowStateReporter(private val visibility: AppVisibility, private val windowScope: FrameWindowScope) : WindowAdapter() {
    override fun windowStateChanged(e: WindowEvent) = reportVisibility(visibility, windowScope)

    override fun windowIconified(e: WindowEvent) {
        reportVisibility(visibility, windowScope)
    }

    override fun windowDeiconified(e: WindowEvent) {
        reportVisibility(visibility, windowScope)
    }
}
