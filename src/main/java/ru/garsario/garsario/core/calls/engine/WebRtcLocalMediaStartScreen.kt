/*
 * Starts screen sharing on the local media. It builds a desktop capture source at 15 fps with a
 * maximum frame size of 1920x1080, adds a click-marker processor and creates a video track. It
 * then installs that track as the screen under cameraGate and pauses the camera. If the media was
 * disposed in the meantime, the new parts are torn down and the result is false. A screen that was
 * replaced is stopped at once and disposed five seconds later.
 */
package ru.garsario.garsario.core.calls.engine

import dev.onvoid.webrtc.media.video.VideoDesktopSource

import java.util.UUID

import ru.garsario.garsario.core.calls.engine.WebRtcBackend.VideoParts
import ru.garsario.garsario.core.calls.engine.WebRtcBackend.WebRtcLocalMedia

internal suspend fun WebRtcLocalMedia.startScreen(
    backend: WebRtcBackend,
    screenSource: RtcScreenSource,
): Boolean {
    if (disposed) return false
    // The parts are built outside the lock, and any failure while building them is logged and
    // returns false.
    val parts = runCatching {
        val src = VideoDesktopSource().apply {
            setSourceId(screenSource.id, screenSource.window)
            setFrameRate(15)
            setMaxFrameSize(1920, 1080)
        }
        // Рисуем поверх кадра отметки кликов.
        val clicks = ScreenClickMarkers(screenSource)
        src.setVideoProcessor(clicks)
        src.start()
        val track = factory.createVideoTrack("xion-s-${UUID.randomUUID()}", src)
        VideoParts(src, track!!, JvmVideo(track), 1920).also {
            it.setClickMarkers(clicks)
        }
    }.getOrElse {
        backend.log.add("захват экрана не открылся: $it")
        null
    } ?: return false
    var old: VideoParts? = null
    // disposed is checked again here because it may have changed while the source was being built.
    val installed = synchronized(cameraGate) {
        if (disposed) {
            false
        } else {
            old = screen
            markersEnabled = false
            screen = parts
            // Пока идёт демонстрация, камера не активна.
            camera?.setCameraActive(false)
            true
        }
    }
    if (!installed) {
        parts.stopSource()
        parts.disposeAll()
        return false
    }
    old?.let {
        it.stopSource()
        backend.later(5000L) { it.disposeAll() }
    }
    retireParked()
    return true
}
