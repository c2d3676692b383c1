/*
 * Draws a short-lived, growing ring onto outgoing screen-share frames at the spot where the left
 * mouse button was just pressed. Each captured frame passes through onFrameCaptured, and with no
 * sink set the frame is dropped. While enabled, decorate polls the button, records a marker on a
 * fresh press inside the shared window or monitor, finds the source's screen bounds and maps the
 * cursor into frame pixels. It then paints the ring into a copy of the I420 frame, and that copy
 * is sent on and released after the sink returns. All mutable state is touched only under the
 * instance monitor, and any failure in decorating forwards the original frame unchanged.
 */
package ru.garsario.garsario.core.calls.engine

import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.WinDef.HWND
import com.sun.jna.platform.win32.WinDef.POINT
import com.sun.jna.platform.win32.WinDef.RECT
import com.sun.jna.platform.win32.WinUser.MONITORINFOEX
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions
import dev.onvoid.webrtc.media.video.NativeI420Buffer
import dev.onvoid.webrtc.media.video.VideoFrame
import dev.onvoid.webrtc.media.video.VideoTrackSink
import kotlin.math.abs
import kotlin.math.roundToInt

class ScreenClickMarkers(private val source: RtcScreenSource): VideoProcessor {
    private var sink: VideoTrackSink? = null
    /**
     * The click being shown. It is cleared when enabled changes, when it expires, and when a new
     * press lands outside the source.
     */
    private var marker: Marker? = null
    /**
     * Null means no button sample has been taken since the last toggle, so a button already held
     * at that moment does not count as a press.
     */
    private var wasDown: Boolean? = null
    private var enabled = false

    private data class Marker(val x: Int, val y: Int, val started: Long)

    /**
     * A real toggle clears both the marker and the press history, so no stale click survives it.
     * Repeating the current value does nothing.
     */
    @Synchronized fun enable(value: Boolean) {
        if (value == enabled) return
        enabled = value
        marker = null
        wasDown = null
    }

    @Synchronized override fun setSink(sink: VideoTrackSink?) {
        this.sink = sink
        // Detaching the sink also switches markers off.
        if (sink == null) enable(false)
    }

    @Synchronized override fun onFrameCaptured(frame: VideoFrame) {
        val target = sink ?: return
        // Any exception inside decorate becomes null here, so the untouched frame is forwarded
        // instead.
        val decorated = if (enabled) runCatching { decorate(frame) }.getOrNull() else null
        try {
            target.onVideoFrame(decorated ?: frame)
        } finally {
            decorated?.release()
        }
    }

    private fun decorate(frame: VideoFrame): VideoFrame? {
        // Key 1 is the left mouse button; a negative state means it is held down.
        val down = User32.INSTANCE.GetAsyncKeyState(1) < 0
        val now = System.nanoTime()
        // A press is the transition from up to down between two polls, so holding the button does
        // not restart the ring.
        if (down && wasDown == false) {
            val point = POINT()
            // A press outside the shared window replaces any earlier marker with null.
            marker = if (user.GetPhysicalCursorPos(point) && ownsPoint(point)) {
                Marker(point.x, point.y, now)
            } else null
        }
        wasDown = down
        val click = marker ?: return null
        val age = now - click.started
        // After DURATION_NS (450 ms) the marker is dropped and frames pass through undecorated.
        if (age >= DURATION_NS) return null.also { marker = null }
        val bounds = bounds() ?: return null
        val source = frame.buffer as? NativeI420Buffer ?: return null
        // Rotated frames are skipped, because framePoint maps screen coordinates onto the
        // unrotated buffer layout.
        if (frame.rotation != 0) return null
        val point = framePoint(bounds, click.x, click.y, source.width, source.height) ?: return null
        // The ring is drawn on a copy, so the captured frame's pixels stay unchanged.
        val copy = frame.copy()
        return try {
            val pixels = copy.buffer as NativeI420Buffer
            // The radius grows from 12 at the press toward 27. For example, at age 225 ms it is 12
            // + 225e6*15/450e6 = 19.
            val radius = 12 + (age * 15 / DURATION_NS).toInt()
            ring(pixels, point.first, point.second, radius)
            copy
        } catch (exception: Exception) {
            copy.release()
            throw exception
        }
    }

    private fun ownsPoint(point: POINT): Boolean {
        // Monitor sources accept any point here; framePoint later rejects points outside the
        // monitor.
        if (!source.window) return true
        val hwnd = user.WindowFromPhysicalPoint(POINT.ByValue(point.x, point.y)) ?: return false
        // 2 is GA_ROOT: the top-level window that contains the hit window.
        val root = User32.INSTANCE.GetAncestor(hwnd, 2) ?: return false
        // The hit window counts only when its top-level root's handle value equals source.id.
        return Pointer.nativeValue(root.pointer) == source.id
    }

    private fun bounds(): RECT? {
        if (source.window) {
            val hwnd = HWND(Pointer.createConstant(source.id))
            if (!User32.INSTANCE.IsWindow(hwnd)) return null
            val rect = RECT()
            // 9 is DWMWA_EXTENDED_FRAME_BOUNDS.
            return rect.takeIf {
                dwm.DwmGetWindowAttribute(hwnd, 9, it, it.size()) == 0
            }
        }
        // For a monitor source, id is a display device index and must fit in an Int.
        if (source.id !in 0L..Int.MAX_VALUE.toLong()) return null
        // 840 bytes is the size of DISPLAY_DEVICEW; its name starts at offset 4.
        val device = Memory(840).apply { setInt(0, 840) }
        if (!user.EnumDisplayDevicesW(null, source.id.toInt(), device, 0)) return null
        val name = device.getWideString(4)
        var found: RECT? = null
        // The callback returns 0 to stop enumerating once a monitor's device name matches, and 1
        // to keep going.
        User32.INSTANCE.EnumDisplayMonitors(null, null, { monitor, _, _, _ ->
            val info = MONITORINFOEX()
            if (User32.INSTANCE.GetMonitorInfo(monitor, info).booleanValue() && info.szDevice.concatToString()
                    .substringBefore('\u0000') == name) {
                found = info.rcMonitor
                0
            } else 1
        }, null)
        // Stays null when no monitor matches the device name.
        return found
    }

    private fun ring(frame: NativeI420Buffer, x: Int, y: Int, radius: Int) {
        val y0 = frame.dataY
        val u0 = frame.dataU
        val v0 = frame.dataV
        // The ring is a band about 4 px wide holding pixels whose squared distance lies in
        // [(r-4)², r²]. For r = 12 that is 64..144.
        val inner = (radius - 4) * (radius - 4)
        val outer = radius * radius
        // Both loops are clipped to the frame, so a ring near an edge is drawn only partly.
        for (py in (y - radius).coerceAtLeast(0)..(y + radius).coerceAtMost(frame.height - 1)) {
            for (px in (x - radius).coerceAtLeast(0)
                ..(x + radius).coerceAtMost(frame.width - 1)) {
                val distance = (px - x) * (px - x) + (py - y) * (py - y)
                if (distance in inner..outer) {
                    y0.put(py * frame.strideY + px, 0xe1.toByte())
                    // The chroma planes have half resolution, so neighbouring pixels write the
                    // same U and V sample with identical values.
                    u0.put(py / 2 * frame.strideU + px / 2, 0x23.toByte())
                    v0.put(py / 2 * frame.strideV + px / 2, 0x96.toByte())
                }
            }
        }
    }

    private interface ScreenUser32: StdCallLibrary {
        fun GetPhysicalCursorPos(point: POINT): Boolean
        fun WindowFromPhysicalPoint(point: POINT.ByValue): HWND?
        fun EnumDisplayDevicesW(
            device: Pointer?, index: Int, data: Pointer, flags: Int
        ): Boolean
    }

    private interface DwmApi: StdCallLibrary {
        fun DwmGetWindowAttribute(
            hwnd: HWND, attribute: Int, rect: RECT, size: Int
        ): Int
    }

    companion object {
        private const val DURATION_NS = 450_000_000L
        /**
         * Both native libraries load lazily, on first use.
         */
        private val user by lazy { Native.load("user32", ScreenUser32::class.java, W32APIOptions.UNICODE_OPTIONS) }
        private val dwm by lazy { Native.load("dwmapi", DwmApi::class.java) }

        /**
         * Maps a physical screen point inside bounds to a pixel in a width×height frame by linear
         * scaling. It returns null for empty bounds, an empty frame or a point outside bounds. For
         * example, bounds 0..1920×0..1080, a 1280×720 frame and point (960,540) give (640,360).
         */
        internal fun framePoint(
            bounds: RECT, x: Int, y: Int, width: Int, height: Int
        ): Pair<Int, Int>? {
            val boundsWidth = bounds.right - bounds.left
            val boundsHeight = bounds.bottom - bounds.top
            if (boundsWidth <= 0 || boundsHeight <= 0 || width <= 0 || height <= 0 ||
                x !in bounds.left until bounds.right || y !in bounds.top until bounds.bottom) {
                return null
            }
            val frameAspect = width.toDouble() / height
            val boundsAspect = boundsWidth.toDouble() / boundsHeight
            // Frames whose aspect ratio differs from the source's by more than 4% are rejected, so
            // the ring is not placed by a mismatched scale.
            if (abs(frameAspect / boundsAspect - 1) > 0.04) return null
            return (((x - bounds.left).toDouble() * width / boundsWidth).roundToInt()
                .coerceIn(0, width - 1) to ((y - bounds.top).toDouble() * height / boundsHeight)
                .roundToInt().coerceIn(0, height - 1))
        }
    }
}
