/*
 * Recolours the native title bar of the AWT window from the current MaterialTheme. The window is
 * read from LocalAwtWindow. When no window is provided there, the default is null and nothing
 * happens.
 */
@file:JvmName("WindowCaptionKt")

package ru.garsario.garsario.app

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.luminance
import java.awt.Window
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent

val LocalAwtWindow = staticCompositionLocalOf<Window?> { null }

/**
 * Красит нативную шапку окна под текущую MaterialTheme через DWM:
 * сразу, при смене цветов и при открытии окна.
 */
@Composable
fun WindowCaptionFollowsTheme() {
    val win = LocalAwtWindow.current ?: return
    val cs = MaterialTheme.colorScheme
    // rememberUpdatedState: listener при windowOpened читает актуальные цвета.
    val colors = rememberUpdatedState(
        CaptionColors(
            caption = cs.surfaceContainer,
            text = cs.onSurface,
            border = cs.outlineVariant,
            dark = cs.surfaceContainer.luminance() < 0.5f,
        )
    )

    // Keyed on the colours, so each change removes the old listener and applies again. apply does
    // nothing before the window is displayable, so windowOpened applies once more.
    DisposableEffect(win, colors.value) {
        WindowCaption.apply(win, colors.value)
        val listener = object : WindowAdapter() {
            override fun windowOpened(e: WindowEvent) = WindowCaption.apply(win, colors.value)
        }
        win.addWindowListener(listener)
        onDispose { win.removeWindowListener(listener) }
    }
}
