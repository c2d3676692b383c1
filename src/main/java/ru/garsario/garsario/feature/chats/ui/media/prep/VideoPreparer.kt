package ru.garsario.garsario.feature.chats.ui.media.prep

import java.io.File
import java.util.concurrent.CancellationException
import ru.garsario.garsario.feature.chats.ui.media.MediaRules

/**
 * Подготовка видео к отправке. Решает, сколько раз прогонять [engine] и какой уровень
 * качества взять на каждом шаге; сами алгоритмы сжатия живут в [VideoCompressorEngine].
 *
 * Ступенька — один `engine.compress` с очередным качеством из
 * [MediaRules.compressionPasses]. Идём по ступенькам и останавливаемся, как только
 * результат уложился в [limit]; если не уложились — [Result.TooHeavy].
 */
class VideoPreparer(
    private val engine: VideoCompressorEngine,
    private val newOutput: () -> File,
    /** Потолок размера подготовленного видео (по умолчанию 23 MiB). */
    private val limit: Long = 24_117_248L,
    /** Передаётся в [MediaRules.compressionPasses]. */
    private val hd: Boolean = false,
) {

    sealed interface Result {
        /** Отправляем оригинал, не трогая файл. */
        data object AsIs : Result

        /**
         * Сжатие уложилось в лимит. [file] — другой, уже сжатый файл; остальные
         * промежуточные файлы удалены.
         */
        data class Compressed(val file: File) : Result

        /** Уложиться в лимит не удалось; [bytes] — последний известный размер. */
        data class TooHeavy(val bytes: Long) : Result
    }

    /**
     * Подготовить [input] (имеющий [inputSize] байт). Без размера или без включённого
     * [compress] — сразу [Result.AsIs].
     *
     * Ступеньки: пока текущий результат > [limit], гоняем следующую ступеньку из
     * [MediaRules.compressionPasses]. Ошибка движка или пустой результат прекращают
     * перебор. Если оригинал в лимите, а сжатие его не уменьшило — [Result.AsIs];
     * если последний результат ≤ [limit] — [Result.Compressed], иначе
     * [Result.TooHeavy]. Отмена ([CancellationException]) пробрасывается, созданные
     * файлы подчищаются.
     */
    suspend fun prepare(
        input: VideoInput,
        inputSize: Long?,
        compress: Boolean,
        onProgress: (Int) -> Unit,
    ): Result {
        // Без размера решать нельзя; тумблер выкл — сжатие не нужно.
        if (inputSize == null || !compress) return Result.AsIs

        var current: VideoInput = input
        var currentFile: File? = null
        var curSize: Long = inputSize
        val produced = mutableListOf<File>()
        try {
            ladder@ for (quality in MediaRules.compressionPasses(hd)) {
                // Progress restarts at 0 for every pass.
                onProgress(0)
                val out = newOutput()
                // Registered before compressing so a partly written file is also deleted on
                // failure or cancellation.
                produced += out
                try {
                    // Each pass recompresses the previous pass's output, not the original, so
                    // quality losses add up across passes.
                    engine.compress(current, out, quality, onProgress)
                } catch (e: CancellationException) {
                    // CancellationException is itself an Exception, so it must be rethrown here
                    // before the generic catch turns a cancel into a codec failure.
                    throw e
                } catch (e: Exception) {
                    // кодек/формат не приняли — дальше не сжимаем.
                    break@ladder
                }
                // нулевой результат — продолжать бессмысленно.
                if (!out.exists() || out.length() == 0L) break@ladder
                current = VideoInput.Local(out)
                currentFile = out
                curSize = out.length()
                if (curSize <= limit) break@ladder
            }

            // Оригинал в лимите, а сжатие не дало файла или не уменьшило его —
            // отправляем оригинал.
            val lastFile = currentFile
            // The first pass runs even when the original is already within the limit; e.g. 20 MiB
            // in, 21 MiB out returns AsIs and drops the output.
            if (inputSize <= limit && (lastFile == null || curSize >= inputSize)) {
                produced.forEach { it.delete() }
                return Result.AsIs
            }
            if (lastFile != null && curSize <= limit) {
                produced.filter { it != lastFile }.forEach { it.delete() }
                return Result.Compressed(lastFile)
            }

            // curSize here is the last pass's size, or inputSize when no pass produced a file.
            produced.forEach { it.delete() }
            return Result.TooHeavy(curSize)
        } catch (c: CancellationException) {
            produced.forEach { it.delete() }
            throw c
        }
    }
}
