package ru.garsario.garsario.core.calls.engine

import ru.garsario.garsario.core.calls.engine.WebRtcBackend.WebRtcLocalMedia

/** Останавливает демонстрацию экрана. */
internal suspend fun WebRtcLocalMedia.stopScreen(backend: WebRtcBackend) {
    val (s, hasCamera) = synchronized(cameraGate) {
        // This return leaves stopScreen itself when nothing is being shared.
        val parts = screen ?: return
        markersEnabled = false
        screen = null
        val currentCamera = camera
        if (currentCamera != null) {
            // Камера снова активна, если видео включено.
            currentCamera.setCameraActive(videoEnabled)
        } else {
            // Камеры нет: трек не убираем, а гасим и паркуем.
            runCatching { parts.track.setEnabled(false) }
            parked = parts
        }
        parts to (currentCamera != null)
    }
    s.stopSource()
    // Parked parts keep their track and are not disposed here.
    if (hasCamera) {
        attached.forEach { it.replaceLocalVideo(this) }
        backend.later(5000L) { s.disposeAll() }
    }
}
