package ru.garsario.garsario.feature.chats.ui.media.prep

/**
 * Снятые заранее параметры видеопотока исходника. [width]x[height] — «сырые»
 * пикселы ДО применения [rotation]; для ориентации используй [displaySize].
 */
data class VideoProbe(
    /** Ширина в пикселах (до поворота [rotation]). */
    val width: Int,
    val height: Int,
    /** Число кадров в секунду видеодорожки, если платформа его сообщает. */
    val fps: Float?,
    /** Длительность видеодорожки в мс, если платформа её сообщает. */
    val durationMs: Long?,
    /** Угол поворота в градусах. */
    val rotation: Int = 0,
    /** MIME видеодорожки исходника (`video/hevc`, `video/avc`, …), если известен. */
    val videoMime: String? = null,
) {
    /** Размер с учётом поворота. */
    val displaySize: Pair<Int, Int>
        get() = if (rotation % 180 != 0) height to width else width to height
}
