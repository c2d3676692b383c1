/*
 * Reports visibility, minimized state and focus to AppVisibility whenever AWT signals a state
 * change, an iconify or a deiconify. WindowFocusReporter uses the same reportVisibility helper.
 */
package ru.garsario.garsario.app

import androidx.compose.ui.window.FrameWindowScope
import java.awt.Frame
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import ru.garsario.garsario.core.push.AppVisibility

class WindowStateReporter(private val visibility: AppVisibility, private val windowScope: FrameWindowScope) : WindowAdapter() {
    /**
     * A minimize can fire both this method and windowIconified, so AppVisibility may receive the
     * same state twice.
     */
    override fun windowStateChanged(e: WindowEvent) = reportVisibility(visibility, windowScope)

    override fun windowIconified(e: WindowEvent) {
        reportVisibility(visibility, windowScope)
    }

    override fun windowDeiconified(e: WindowEvent) {
        reportVisibility(visibility, windowScope)
    }
}

/** Сообщает [AppVisibility] видимость, свёрнутость и фокус окна. */
internal fun reportVisibility(visibility: AppVisibility, windowScope: FrameWindowScope) {
    val window = windowScope.window
    // Minimized means the ICONIFIED bit is set in extendedState, so a frame that is both maximized
    // and minimized still counts as minimized.
    visibility.setWindowState(window.isVisible, window.extendedState and Frame.ICONIFIED != 0, window.isFocused)
}
