package ru.garsario.garsario.feature.chats.ui.media.voice

import java.io.File

/**
 * Движок записи PCM в WAV-файл.
 */
internal interface RecorderEngine {
    /** Начинает писать в [file]; [onLimit] вызывается, когда достигнут [maxDurationMs]. */
    fun start(file: File, maxDurationMs: Long, onLimit: () -> Unit)
    /** Пиковая амплитуда с прошлого вызова; после чтения сбрасывается. */
    fun maxAmplitude(): Int
    /** Ставит запись на паузу. */
    fun pause()
    /** Продолжает запись после паузы. */
    fun resume()
    /** Длительность записанного PCM в миллисекундах. */
    fun recordedDurationMs(): Long
    /** Останавливает запись и дописывает заголовок WAV. */
    fun stop()
    /** Освобождает ресурсы без сохранения. */
    fun release()
}
