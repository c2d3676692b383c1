/*
 * Probes the shared video and passes its size, dimensions, frame rate, duration, codec mime and
 * the mime guessed from the file name to MediaRules.needsCompression. When no compression is
 * needed, the file is wrapped by keepVideo and emitted in a Ready event. Otherwise it goes to
 * startCompression. The compressed flag records whether that call reported a start, and the
 * finally block reads it.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

import java.io.File
import java.util.concurrent.CancellationException

import ru.garsario.garsario.feature.chats.ui.media.MediaRules
import ru.garsario.garsario.feature.chats.ui.media.MediaTexts
import ru.garsario.garsario.feature.chats.ui.media.prep.VideoInput
import ru.garsario.garsario.feature.chats.ui.media.prep.probeVideo

/**
 * Решение: пережимать видео или слать как есть. Свой файл удаляется,
 * если компрессия так и не запустилась.
 */
suspend fun AttachViewModel.prepareVideoFile(shared: File, size: Long, ownSource: Boolean) {
    // Stays false unless startCompression returns true, so a throw from probing or the rules check
    // still removes an owned file.
    var compressed = false
    try {
        val probe = probeVideo(VideoInput.Local(shared))
        val needs = MediaRules.needsCompression(
            size,
            probe.width,
            probe.height,
            probe.fps,
            probe.durationMs,
            probe.videoMime,
            MediaRules.mimeFromName(shared.name),
        )
        if (!needs) {
            try {
                emit(AttachEvent.Ready(listOf(keepVideo(shared, shared.name, false, true))))
            } catch (e: CancellationException) {
                // Cancellation is rethrown so a cancelled coroutine is not reported as a read
                // error.
                throw e
            } catch (_: Exception) {
                snack(MediaTexts.error("не удалось прочитать видео"))
            }
            return
        }

        compressed = startCompression(shared, size, ownSource)
    } finally {
        // Если компрессия не запустилась — удаляем свой файл здесь же.
        if (ownSource && !compressed) shared.delete()
    }
}
