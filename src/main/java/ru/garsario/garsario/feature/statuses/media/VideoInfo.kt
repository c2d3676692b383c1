package ru.garsario.garsario.feature.statuses.media

/**
 * Метаданные видео. [rotation] — градусы поворота; при 90/270
 * ширина/высота для показа меняются местами.
 */
data class VideoInfo(
    val durationMs: Long?,
    val width: Int,
    val height: Int,
    val rotation: Int,
) {
    /**
     * Any rotation that is not a multiple of 180 swaps the sides. For example, 1920x1080 at 90 or
     * -90 displays as 1080x1920.
     */
    val displayWidth: Int get() = if (rotation % 180 != 0) height else width
    val displayHeight: Int get() = if (rotation % 180 != 0) width else height
}
