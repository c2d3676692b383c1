package ru.garsario.garsario.feature.chats.ui.media.voice

import java.io.File

import kotlin.jvm.internal.Ref

import ru.garsario.garsario.core.log.Log
import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.feature.chats.ui.media.MediaRules
import ru.garsario.garsario.feature.chats.ui.media.MediaTexts

/**
 * Перекодирует записанный файл в .m4a (MIME audio/mp4), сохраняет итог через stash
 * и отдаёт вложение в onRecorded. При ошибке перекодирования сообщает через onError.
 */
internal suspend fun VoiceRecorderController.stopAndSendVoice(
    f: File,
    ms: Ref.LongRef,
    wave: List<Double>,
) {
    val m4a = File(f.parentFile, "${f.nameWithoutExtension}.m4a")
    try {
        encode(f, m4a)
    } catch (e: Exception) {
        // Неудачную запись не отправляем, а сообщаем об ошибке.
        Log.w("XionVoice", "голосовое не перекодировалось: ${e.message}")
        // Remove any partly written output so a failed encode leaves no stray file.
        m4a.delete()
        onError(MediaTexts.error("запись не получилась, попробуйте ещё раз"))
        // The finally block still deletes the source file on this return.
        return
    } finally {
        // Исходный файл больше не нужен: итог — m4a.
        f.delete()
    }
    // The attachment points at the stashed copy; if it reads as zero length, size is null.
    val kept = stash(m4a.path, "voice.m4a")
    onRecorded(Attachment(
        kind = MediaRules.Kind.Audio.key,
        url = "file://$kept",
        name = "voice.m4a",
        size = File(kept).length().takeIf { it > 0 },
        mime = "audio/mp4",
        durationMs = ms.element,
        waveform = wave,
    ))
}
