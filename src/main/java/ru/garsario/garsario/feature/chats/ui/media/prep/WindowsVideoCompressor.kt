/*
 * Compresses a local video through MediaTool, sizing the output and bitrate from the probed
 * source, while a polling coroutine estimates progress by comparing the growing output file's
 * length with an expected byte size.
 */
package ru.garsario.garsario.feature.chats.ui.media.prep

import java.io.File
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import ru.garsario.garsario.core.platform.MediaTool
import ru.garsario.garsario.feature.chats.ui.media.MediaRules

// Ожидается Local-вход: исходный файл передаётся в MediaTool напрямую.
class WindowsVideoCompressor : VideoCompressorEngine {

    override suspend fun compress(
        input: VideoInput,
        output: File,
        quality: MediaRules.VideoQuality,
        onProgress: (Int) -> Unit,
    ) {
        val probe = probeVideo(input)

        output.parentFile?.mkdirs()
        output.delete()

        // Without probed dimensions a 16:9 frame is assumed, e.g. shortSide 720 gives 1280x720.
        val (outW, outH) = if (probe.width > 0 && probe.height > 0) {
            MediaRules.videoOutputSize(probe.width, probe.height, quality.shortSide)
        } else quality.shortSide.let { it * 16 / 9 to it }
        val bitrate = MediaRules.videoBitrate(outW, outH, MediaRules.effectiveFps(probe.fps))

        // Ожидаемый размер файла (видео + 128 кбит/с на звук) для оценки прогресса
        val est = probe.durationMs?.let { dur -> (bitrate + 128_000L) / 8 * dur / 1000L }

        coroutineScope {
            val poller = launch {
                // Without a duration, or with a non-positive estimate, the poller ends at once and
                // only 100 is reported; e.g. 2,000,000 bps over 10,000 ms estimates 2,660,000
                // bytes.
                while (isActive && est != null && est > 0) {
                    delay(300)
                    // Capped at 99 so 100 comes only after MediaTool returns.
                    onProgress((output.length() * 100 / est).toInt().coerceIn(0, 99))
                }
            }
            try {
                MediaTool.video((input as VideoInput.Local).file, output, quality.shortSide, bitrate / 1000)
                onProgress(100)
            } finally {
                // Cancelling in finally stops polling even when MediaTool throws.
                poller.cancel()
            }
        }
    }
}
