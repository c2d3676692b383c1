package ru.garsario.garsario.feature.statuses.ui

import androidx.lifecycle.ViewModel
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import ru.garsario.garsario.core.log.Log
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.statuses.data.StatusItem
import ru.garsario.garsario.feature.statuses.data.StatusesRepository
import ru.garsario.garsario.feature.statuses.media.CompressLevel
import ru.garsario.garsario.feature.statuses.media.StatusMedia
import ru.garsario.garsario.feature.statuses.media.StatusVideoCompressor

class StatusesViewModel(
    private val repo: StatusesRepository,
    private val auth: AuthRepository,
    private val media: StatusMedia,
    private val compressor: StatusVideoCompressor,
) : ViewModel() {

    private val _ui = MutableStateFlow(StatusesUiState())

    /**
     * Готовит ролик (перекодирует не-MP4 и сжимает до лимита), загружает превью и видео
     * и создаёт историю. Временные файлы удаляются в любом случае.
     */
    private suspend fun publishVideo(
        draft: StoryDraft,
        p: PendingPublish.Video,
        caption: String?,
    ): StatusItem? {
        val temp = mutableListOf<File>()
        try {
            var upload = p.file
            var size = p.sizeBytes
            val needsTranscode = !isMp4(p.file)
            // 29 360 128 байт = 28 МБ
            if (size > 29_360_128L || needsTranscode) {
                toast(if (needsTranscode) "Готовим ролик…" else "Сжимаем ролик…")
                try {
                    // Пробуем уровни сжатия по очереди, пока файл не влезет в лимит.
                    for (level in CompressLevel.entries) {
                        val out = compressor.compress(upload, level)
                        // The compressor may return its input unchanged, so only new outputs are
                        // tracked as temporary, and the user's original file is never dropped in
                        // the finally block.
                        if (out != p.file) {
                            temp.add(out)
                        }
                        upload = out
                        size = out.length()
                        if (size <= 29_360_128L) break
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.i("XionStatuses", "сжатие не вышло: " + e.javaClass.simpleName)
                }
                // If every level failed or returned the input, a non-MP4 would otherwise be
                // uploaded as is, so publishing stops here.
                if (needsTranscode && upload == p.file) {
                    auth.checkProfileSession(draft.owner)
                    _ui.update {
                        it.copy(error = "Не удалось подготовить ролик. Выберите видео в формате MP4.")
                    }
                    return null
                }
                // This is reached when all levels ran without fitting the limit, or when
                // compression threw midway.
                if (size > 29_360_128L) {
                    auth.checkProfileSession(draft.owner)
                    _ui.update {
                        it.copy(error = "Выберите ролик размером до " + limitMb() + " МБ.")
                    }
                    return null
                }
            }

            var thumbUrl: String? = null
            try {
                val thumb = media.videoThumbnail(upload)
                if (thumb != null) {
                    temp.add(thumb)
                    auth.checkProfileSession(draft.owner)
                    thumbUrl = repo.uploadFile(thumb, "thumb.jpg", "image/jpeg", draft.session)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Без превью историю всё равно публикуем.
            }

            auth.checkProfileSession(draft.owner)
            val videoUrl = repo.uploadFile(upload, "status.mp4", "video/mp4", draft.session)
            return createStory(draft, videoUrl, "video", thumbUrl, caption, p.durationMs)
        } finally {
            // This runs on early returns and exceptions too, including the thumbnail.
            temp.forEach { media.drop(it) }
        }
    }
}
