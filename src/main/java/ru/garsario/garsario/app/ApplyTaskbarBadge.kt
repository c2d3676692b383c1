/*
 * Draws an unread counter onto the window's taskbar icon. applyTaskbarBadge reads the current
 * badge state and passes it to setTaskbarBadge, which either renders a small red disc with
 * badgeImage or clears the badge.
 */
package ru.garsario.garsario.app

import androidx.compose.runtime.State
import androidx.compose.ui.window.FrameWindowScope
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.Taskbar
import java.awt.Window
import java.awt.image.BufferedImage

internal suspend fun applyTaskbarBadge(windowScope: FrameWindowScope, badge: State<Int>) {
    setTaskbarBadge(windowScope.window, badge.value)
}

/**
 * Кружок со счётчиком поверх значка окна на панели задач (на Windows — overlay-значок);
 * ноль или меньше снимает его. Где панель задач этого не умеет, ничего не делает.
 */
internal fun setTaskbarBadge(window: Window, count: Int) {
    // runCatching absorbs failures such as Taskbar.getTaskbar throwing on a platform without a
    // taskbar, so the badge stays best-effort.
    runCatching {
        val taskbar = Taskbar.getTaskbar()
        if (!taskbar.isSupported(Taskbar.Feature.ICON_BADGE_IMAGE_WINDOW)) return
        // Counts above 99 collapse to "99+": 150 shows "99+" and 7 shows "7".
        taskbar.setWindowIconBadge(window, if (count > 0) badgeImage(if (count > 99) "99+" else "$count") else null)
    }
}

private fun badgeImage(text: String): BufferedImage {
    val image = BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB)
    val g = image.createGraphics()
    try {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.color = Color(0xE5, 0x39, 0x35)
        g.fillOval(0, 0, 16, 16)
        g.color = Color.WHITE
        // Three-character text such as "99+" uses a 7-point font and shorter text uses 10-point,
        // so it fits the 16-pixel disc.
        g.font = Font("SansSerif", Font.BOLD, if (text.length > 2) 7 else 10)
        val fm = g.fontMetrics
        // The x offset is half of the leftover width. The baseline centres the line box vertically
        // and then adds the ascent.
        g.drawString(text, (16 - fm.stringWidth(text)) / 2, (16 - fm.height) / 2 + fm.ascent)
    } finally {
        g.dispose()
    }
    return image
}
