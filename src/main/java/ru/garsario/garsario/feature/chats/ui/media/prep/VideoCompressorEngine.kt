package ru.garsario.garsario.feature.chats.ui.media.prep

import java.io.File

import ru.garsario.garsario.feature.chats.ui.media.MediaRules

/**
 * Сжатие видео перед отправкой.
 */
interface VideoCompressorEngine {
    /**
     * Сжимает [input] в [output] под качество [quality].
     * [onProgress] получает прогресс сжатия.
     */
    suspend fun compress(
        input: VideoInput,
        output: File,
        quality: MediaRules.VideoQuality,
        onProgress: (Int) -> Unit,
    )
}
