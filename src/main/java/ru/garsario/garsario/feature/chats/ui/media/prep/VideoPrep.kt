package ru.garsario.garsario.feature.chats.ui.media.prep

import ru.garsario.garsario.core.platform.MediaTool

/**
 * Зонд входа: размеры и длительность видео. При любой ошибке возвращаем
 * пустой зонд (0×0, duration=null).
 */
suspend fun probeVideo(input: VideoInput): VideoProbe {
    // This cast is outside runCatching, so any other VideoInput variant throws.
    val file = (input as VideoInput.Local).file   // единственный вариант входа — Local
    val p = runCatching { MediaTool.probe(file) }.getOrNull()
        ?: return VideoProbe(0, 0, null, null)
    // A missing width or height becomes 0. The third field is always null.
    return VideoProbe(p.width ?: 0, p.height ?: 0, null, p.durationMs)
}
