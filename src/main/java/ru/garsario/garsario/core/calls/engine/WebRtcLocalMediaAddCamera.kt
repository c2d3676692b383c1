package ru.garsario.garsario.core.calls.engine

import ru.garsario.garsario.core.calls.engine.WebRtcBackend.WebRtcLocalMedia

/** Открывает камеру, если её ещё нет. */
internal suspend fun WebRtcLocalMedia.addCamera(): Boolean {
    if (disposed) return false
    // An already open camera counts as success, and no second one is opened.
    if (camera != null) return true
    return openCameraNow()
}
