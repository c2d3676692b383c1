/*
 * Runs an optional preview step for a video story before the original, and always returns the
 * result of original(). The preview is bounded by previewTimeoutMs. Both the preview and
 * publishPreview may fail without stopping the original; only cancellation propagates.
 */
package ru.garsario.garsario.feature.statuses.media

import java.util.concurrent.CancellationException

import kotlinx.coroutines.withTimeoutOrNull

/**
 * Видео-сторис: сначала готовится и отправляется небольшое превью, затем оригинал.
 * Превью НЕ блокирует оригинал: по таймауту сразу идём к оригиналу; ошибка
 * превью не роняет публикацию.
 *
 * Тип-агностично (P/O — репрезентация превью и итог публикации).
 *
 * @param hasPreview есть ли валидное превью вообще (иначе сразу оригинал)
 * @param preview    извлечь и загрузить маленькое превью → репрезентация P
 * @param publishPreview отправка готового превью
 * @param original   подготовка оригинала → результат O
 */
suspend fun <P, O> prepareStoryVideo(
    hasPreview: Boolean,
    preview: suspend () -> P,
    publishPreview: (P) -> Unit,
    original: suspend () -> O,
    previewTimeoutMs: Long = 3_000L,
): O {
    // The preview step runs before the original, so the original waits at most previewTimeoutMs
    // plus the time spent in publishPreview.
    if (hasPreview) {
        // With the default of 3,000 ms, a preview still running after three seconds is cancelled
        // and prepared becomes null. publishPreview does not suspend, so it is not covered by the
        // timeout and runs on the caller's context.
        val prepared = try {
            // Таймаут: превью не имеет права тянуть оригинал за собой.
            withTimeoutOrNull(previewTimeoutMs) { preview() }
        } catch (ce: CancellationException) {
            // Rethrow so that cancelling the caller stops the publication instead of being treated
            // as a missing preview.
            throw ce
        } catch (_: Exception) {
            null // ошибка превью → просто шлём оригинал
        }
        // prepared is null after a timeout, a failure or a null preview result; publishing is then
        // skipped.
        try {
            // Отсылка превью сама по себе best-effort: любая ошибка не роняет оригинал.
            prepared?.let(publishPreview)
        } catch (ce: CancellationException) {
            throw ce
        } catch (_: Exception) {
        }
    }
    // Reached on every path that is not cancelled, including a failed preview or failed preview
    // publish.
    return original()
}
