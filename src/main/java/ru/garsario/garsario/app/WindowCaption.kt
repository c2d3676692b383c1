/*
 * Colours the native title bar of a Windows window through DWM window attributes. apply checks
 * that the window has a native handle and that the lazily loaded dwmapi binding exists. It then
 * writes the dark-mode flag and the caption, text and border colours one after another, converting
 * each colour with colorRef.
 */
package ru.garsario.garsario.app

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.ptr.IntByReference
import com.sun.jna.win32.StdCallLibrary
import java.awt.Window
import ru.garsario.garsario.core.log.Log

/**
 * Цвета шапки нативного окна Windows. Заголовок окна — системный,
 * не наш Compose, поэтому цвет задаётся через DWM.
 */
object WindowCaption {

    /**
     * Passes 4 as the value size, the byte size of the Int in IntByReference; apply ignores the
     * returned status.
     */
    private fun setAttribute(api: Dwm, h: WinDef.HWND, attr: Int, v: Int): Int =
        api.DwmSetWindowAttribute(h, attr, IntByReference(v), 4)

    private const val DWMWA_USE_IMMERSIVE_DARK_MODE = 20
    private const val DWMWA_CAPTION_COLOR = 35
    private const val DWMWA_TEXT_COLOR = 36
    private const val DWMWA_BORDER_COLOR = 34

    /**
     * Красит шапку окна под переданные цвета. No-op, если dwmapi
     * недоступна или окно ещё не displayable.
     */
    fun apply(window: Window, c: CaptionColors) {
        if (!window.isDisplayable) return
        val api = dwm ?: return
        val hwnd = runCatching { Native.getWindowPointer(window) }.getOrNull()
            ?: return
        if (hwnd == Pointer.NULL) return
        val h = WinDef.HWND(hwnd)
        setAttribute(api, h, DWMWA_USE_IMMERSIVE_DARK_MODE, if (c.dark) 1 else 0)
        setAttribute(api, h, DWMWA_CAPTION_COLOR, colorRef(c.caption))
        setAttribute(api, h, DWMWA_TEXT_COLOR, colorRef(c.text))
        setAttribute(api, h, DWMWA_BORDER_COLOR, colorRef(c.border))
    }

    /** COLORREF — байты идут в обратном порядке: 0x00BBGGRR. */
    fun colorRef(c: Color): Int {
        // Example: argb 0xFF112233 gives r=0x11, g=0x22, b=0x33, and the result is 0x00332211;
        // alpha is dropped.
        val argb = c.toArgb()
        val r = (argb shr 16) and 0xFF
        val g = (argb shr 8) and 0xFF
        val b = argb and 0xFF
        return (b shl 16) or (g shl 8) or r
    }

    /**
     * Loaded once, on the first apply. If loading fails, the failure is logged once and the value
     * stays null, so every later apply returns early without retrying.
     */
    private val dwm: Dwm? by lazy {
        runCatching { Native.load("dwmapi", Dwm::class.java) }
            .onFailure { Log.w("XionWindow", "dwmapi недоступна: ${it.message}") }
            .getOrNull()
    }

    private interface Dwm : StdCallLibrary {
        fun DwmSetWindowAttribute(h: WinDef.HWND, attr: Int, value: IntByReference, size: Int): Int
    }
}
