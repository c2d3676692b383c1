/*
 * Re-encodes a status video to MP4, using the short side set by the compression level and a
 * bitrate derived from the output size. The probe supplies the source dimensions, which are passed
 * as 0 when unknown. MediaRules then picks the output size and bitrate. If the encode fails or
 * produces an empty file, the output is deleted through StatusMedia before the exception is
 * rethrown.
 */
package ru.garsario.garsario.feature.statuses.media

import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import ru.garsario.garsario.core.platform.MediaTool
import ru.garsario.garsario.feature.chats.ui.media.MediaRules

/** Перекодирует ролик статуса в MP4 уровня [CompressLevel]; результат — новый файл в каталоге [StatusMedia]. */
@Singleton
class StatusVideoCompressor @Inject constructor(private val media: StatusMedia) {

    suspend fun compress(file: File, level: CompressLevel): File {
        val probe = MediaTool.probe(file)
        val (w, h) = MediaRules.videoOutputSize(probe.width ?: 0, probe.height ?: 0, level.shortSide)
        val kbps = MediaRules.videoBitrate(w, h, MediaRules.effectiveFps(null)) / 1000
        val out = media.newFile("video", "mp4")
        try {
            checkNotNull(MediaTool.video(file, out, level.shortSide, kbps)) { "no video" }
            check(out.length() > 0) { "empty video" }
            return out
        } catch (e: Exception) {
            media.drop(out)
            throw e
        }
    }
}
