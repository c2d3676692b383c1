/*
 * Loads a native bridge DLL through JNA and embeds a YouTube player in an AWT Canvas, whose window
 * handle the bridge receives. The outer class loads the library once and registers itself as the
 * prepared bridge. Each inner Host creates a native player when it gains a peer, resizes it along
 * with the component, and destroys it when hidden, removed or closed. A Host's state is polled
 * from native while a handle lives and from localCode otherwise: negative codes mean failure or
 * shutdown, and non-negative ones pack the load stage and request flags. The class must be
 * constructed off the event thread before any Host is made.
 */
package ru.garsario.garsario.ui.platform.youtube113

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.NativeLibrary
import com.sun.jna.Pointer
import com.sun.jna.WString
import java.awt.Canvas
import java.awt.Dimension
import java.awt.EventQueue
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.Timer

public class WebView2YouTube(dllPath: Path) {
    /**
     * Set only inside api's initialiser, and then held for the life of this instance.
     */
    private var loader: NativeLibrary? = null
    /**
     * Any failure here, including construction on the event thread or a missing DLL, leaves api
     * null, so isAvailable is false instead of throwing.
     */
    private val api: Bridge? = runCatching {
        require(!EventQueue.isDispatchThread()) { "Load native bridge off the UI thread" }
        // The bridge must be named by an absolute path to an existing regular file.
        require(dllPath.isAbsolute && Files.isRegularFile(dllPath))
        require(Files.isRegularFile(dllPath.resolveSibling("WebView2Loader.dll")))
        // The loader DLL must sit beside the bridge DLL. It is loaded by absolute path first and
        // held in a field.
        loader = NativeLibrary.getInstance(dllPath.resolveSibling("WebView2Loader.dll").toString())
        // Native.load maps the Bridge interface onto the DLL's exported functions by method name,
        // and its result becomes api.
        Native.load(dllPath.toString(), Bridge::class.java)
    }.getOrNull()

    init {
        // Every instance stays referenced in the companion list, and the newest one becomes the
        // bridge that YouTubePanel uses.
        retained += this
        prepared = this
    }

    /**
     * Fixed at construction, since api is assigned only once.
     */
    public val isAvailable: Boolean get() = api != null

    /**
     * Handles are native longs. As Host treats them, youtube_create returns -1 when busy and 0 on
     * failure.
     */
    private interface Bridge : Library {
        /**
         * parent is the Canvas's native window pointer; profile goes as a wide string and the
         * video id as a plain one.
         */
        fun youtube_create(parent: Pointer, profile: WString, video: String): Long
        fun youtube_resize(handle: Long, width: Int, height: Int)
        fun youtube_destroy(handle: Long)
        fun youtube_state(handle: Long): Int
    }

    public data class State(
        public val code: Int,
        public val fullscreenRequested: Boolean = false,
        public val backRequested: Boolean = false,
    ) {
        /**
         * Stage 3 is the only code treated as a loaded document.
         */
        public val documentLoaded: Boolean get() = code == 3
        /**
         * -5 (closing) and -11 (closed) are shutdown states, not load failures.
         */
        public val needsFallback: Boolean get() = code < 0 && code != -5 && code != -11
        /**
         * Once this is reached, Host's state stops polling native.
         */
        public val nativeClosed: Boolean get() = code == -11
    }

    /**
     * Owns at most one native player through handle, while closingHandle keeps a destroyed one
     * pollable until native reports -11. The checks in init throw IllegalArgumentException for a
     * bad id or profile path.
     */
    public inner class Host(private val profilePath: Path, private val videoId: String) : Canvas(), AutoCloseable {
        @Volatile private var handle = 0L
        @Volatile private var closingHandle = 0L
        @Volatile private var disposed = false
        /**
         * Reported whenever no handle is polled: 0 while waiting or retrying, -1 without a bridge,
         * -2 after a failed create, -9 after a busy timeout, and -5 or -11 after close.
         */
        @Volatile private var localCode = 0
        /**
         * retryTimer and retryDeadline are read and written only inside the Host's synchronized
         * methods.
         */
        private var retryTimer: Timer? = null
        private var retryDeadline = 0L

        init {
            // A video id is exactly 11 characters drawn from letters, digits, '_' and '-'.
            require(videoId.matches(Regex("[A-Za-z0-9_-]{11}")))
            require(profilePath.isAbsolute)
            require(profilePath.normalize() == profilePath)
            // The profile must sit at cache/youtube-player113/<uuid>, so every native profile
            // lands in a folder of that shape.
            require(profilePath.parent?.fileName?.toString() == "youtube-player113")
            require(profilePath.parent?.parent?.fileName?.toString() == "cache")
            // The file name must be a UUID in canonical form, ignoring case.
            require(UUID.fromString(profilePath.fileName.toString()).toString().equals(profilePath.fileName.toString(), true))
            // 200 by 200 at least; 480 by 270 is a 16:9 preferred size.
            minimumSize = Dimension(200, 200)
            preferredSize = Dimension(480, 270)
            addComponentListener(object : ComponentAdapter() {
                override fun componentResized(e: ComponentEvent) = resizeNative()
                override fun componentShown(e: ComponentEvent) = resizeNative()
                // Hiding disposes the host, and showing it again never recreates the native view.
                override fun componentHidden(e: ComponentEvent) = close()
            })
        }

        /**
         * False once disposed, even when the bridge loaded.
         */
        public val isAvailable: Boolean get() = this@WebView2YouTube.isAvailable && !disposed

        public val state: State
            @Synchronized
            get() {
                // After close, the destroyed handle is still polled until native reports -11.
                val h = if (handle != 0L) handle else closingHandle
                // raw is the native word; for example 0x103 decodes below to code 3 with
                // fullscreen requested and no back request.
                val raw = if (h != 0L) api?.youtube_state(h) ?: -1 else localCode
                if (raw == -11) {
                    // Dropping the handle stops further native calls, so later reads return
                    // localCode.
                    closingHandle = 0
                    localCode = -11
                }
                // Low byte is the load stage; bits 8 and 9 carry the fullscreen and back requests.
                return if (raw < 0) State(raw) else State(raw and 0xff, raw and 0x100 != 0, raw and 0x200 != 0)
            }

        /**
         * Runs when the Canvas gets a native peer; only from then on does
         * Native.getComponentPointer have a window to give the bridge.
         */
        @Synchronized
        override fun addNotify() {
            super.addNotify()
            // A disposed host never creates again, and a live handle or a running retry means
            // creation already happened or is still pending.
            if (disposed || handle != 0L || retryTimer != null) return
            val bridge = api
            if (bridge == null) {
                localCode = -1
                return
            }
            val h = bridge.youtube_create(Native.getComponentPointer(this), WString(profilePath.toString()), videoId)
            if (h == -1L) {
                // The native side is busy; keep retrying for up to two seconds.
                localCode = 0
                // At a 100 ms interval this allows about 20 attempts.
                retryDeadline = System.nanoTime() + 2_000_000_000L
                // The Swing Timer calls retryBusy on the event thread every 100 ms until it is
                // stopped.
                retryTimer = Timer(100) { retryBusy() }.also { it.start() }
                return
            }
            // acceptCreated also takes 0, the failure handle.
            acceptCreated(h)
        }

        @Synchronized private fun retryBusy() {
            // Disposal or a lost peer stops the retries and leaves localCode as it is.
            if (disposed || !isDisplayable) {
                retryTimer?.stop(); retryTimer = null; return
            }
            if (System.nanoTime() >= retryDeadline) {
                // -9 marks a busy timeout, which needsFallback treats as a failure.
                localCode = -9; retryTimer?.stop(); retryTimer = null; return
            }
            // No attempt is made while hidden, but the deadline keeps running.
            if (!isShowing) return
            // Without api the result is 0, which acceptCreated records as a failure.
            val h = api?.youtube_create(Native.getComponentPointer(this), WString(profilePath.toString()), videoId) ?: 0L
            // Any answer other than busy ends the retrying, whether it is a handle or the 0
            // failure.
            if (h != -1L) {
                retryTimer?.stop(); retryTimer = null; acceptCreated(h)
            }
        }

        /**
         * A zero handle means creation failed, and -2 makes needsFallback true.
         */
        private fun acceptCreated(h: Long) { handle = h; if (h == 0L) localCode = -2; resizeNative() }

        /**
         * Sends the Canvas's current size to the native view; does nothing before a handle exists
         * or after disposal.
         */
        internal fun resizeNative() { val h = handle; if (h != 0L && !disposed) api?.youtube_resize(h, width, height) }

        /**
         * close runs before the peer is released, so the native view is destroyed while its parent
         * window still exists.
         */
        override fun removeNotify() { close(); super.removeNotify() }

        /**
         * close may run more than once, for example on hide and then on removal; later calls find
         * handle at 0, keep closingHandle and destroy nothing.
         */
        @Synchronized override fun close() {
            disposed = true; retryTimer?.stop(); retryTimer = null
            // handle is cleared before the destroy call so that resizeNative stops using it, and
            // the old value moves to closingHandle for polling.
            val h = handle; handle = 0; if (h != 0L) closingHandle = h
            // -5 while a native teardown is pending, -11 when nothing was ever created.
            localCode = if (closingHandle == 0L) -11 else -5
            if (h != 0L) api?.youtube_destroy(h)
        }
    }

    public companion object {
        /**
         * Keeps every constructed instance reachable, so no loaded bridge is ever collected.
         */
        private val retained = CopyOnWriteArrayList<WebView2YouTube>()
        /**
         * Written only by the init block and read by YouTubePanel.
         */
        @Volatile internal var prepared: WebView2YouTube? = null
            private set
    }
}
