package ru.garsario.garsario.feature.chats.ui.media.prep

import java.io.File
import java.io.IOException
import java.io.InputStream

import javax.inject.Inject

import ru.garsario.garsario.core.platform.AppDirs
import ru.garsario.garsario.feature.chats.ui.media.MediaRules

/**
 * Единые правила работы с временными файлами фичи медиа (подготовка/вставка
 * из буфера).
 *
 * Подпапки: `media_prep` (видео/фото-подготовка), `media_paste` (вставка из буфера).
 */
class MediaPrepFiles private constructor(private val cacheRoot: () -> File) {

    /** DI-конструктор: кеш из единого источника [AppDirs]. */
    @Inject
    constructor() : this({ AppDirs.cacheDir })

    /** Конструктор с каталогами под корнем [root]. */
    constructor(root: File) : this({ root })

    /** Рабочая папка подготовки (видео/фото). */
    val prepDir: File get() = File(cacheRoot(), "media_prep").also { it.mkdirs() }

    /** Папка вставки из буфера. */
    val pasteDir: File get() = File(cacheRoot(), "media_paste").also { it.mkdirs() }

    data class Info(val name: String?, val size: Long?, val mime: String?)

    /** Метаданные файла: имя, размер (если файл есть) и mime по имени. */
    fun info(file: File) = Info(file.name, file.length().takeIf { file.exists() }, MediaRules.mimeFromName(file.name))

    /**
     * Returns null instead of throwing, which matches the open contract of ImagePrep.prepare.
     */
    fun open(file: File): InputStream? = runCatching { file.inputStream() }.getOrNull()

    /** Резервирует путь под результат: `<prefix>_<ts>.<ext>` в [prepDir]. */
    fun newTemp(prefix: String, ext: String): File =
        File(prepDir, "${prefix}_${System.nanoTime()}.${ext}")

    /**
     * Копирует [src] во временную папку ([prepDir]) и возвращает копию.
     * Если [limit] задан и файл тяжелее — кидает TooBigException.
     * При ошибке копирования удаляет частично записанный файл.
     */
    @Throws(IOException::class)
    fun copyToTemp(src: File, ext: String, limit: Long? = null): File {
        // The limit is checked before copying. A missing src has length 0, so it passes this check
        // and fails in copyTo.
        val size = src.length()
        if (limit != null && size > limit) throw TooBigException(size)
        // A blank ext falls back to "bin".
        val out = newTemp("pick", ext.ifBlank { "bin" })
        try {
            src.copyTo(out, overwrite = true)
        } catch (e: Exception) {
            // Removes the partial copy and wraps the cause, so callers only need to catch
            // IOException.
            out.delete()
            throw IOException(e)
        }
        return out
    }

    /**
     * This is an IOException, so a plain IOException catch also catches it. bytes holds the real
     * size.
     */
    class TooBigException(val bytes: Long) : IOException("файл тяжелее предела")

    /** Удаляет файлы обоих каталогов старше [maxAgeMs] (по умолчанию сутки). */
    fun cleanupOld(maxAgeMs: Long = DAY_MS, now: Long = System.currentTimeMillis()) {
        for (dir in listOf(prepDir, pasteDir)) {
            // listFiles returns null for a missing or unreadable folder. Age is measured from
            // lastModified.
            dir.listFiles()?.forEach { f -> if (now - f.lastModified() > maxAgeMs) f.delete() }
        }
    }

    /**
     * 24 h = 86,400,000 ms.
     */
    private companion object { const val DAY_MS = 24L * 60 * 60 * 1000 }
}
