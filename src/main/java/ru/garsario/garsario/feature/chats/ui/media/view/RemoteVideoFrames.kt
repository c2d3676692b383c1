package ru.garsario.garsario.feature.chats.ui.media.view

import java.io.File
import java.security.MessageDigest
import java.util.Collections
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import org.jetbrains.skia.EncodedImageFormat
import ru.garsario.garsario.core.platform.AppDirs
import ru.garsario.garsario.core.platform.Images
import ru.garsario.garsario.core.platform.MediaTool
import ru.garsario.garsario.feature.chats.data.MediaPublication
import ru.garsario.garsario.feature.chats.ui.media.cache.CacheTrim
import ru.garsario.garsario.feature.chats.ui.media.cache.ChatPlayerCache
import ru.garsario.garsario.feature.chats.ui.media.cache.publishPreparedFrame
import ru.garsario.garsario.feature.chats.ui.media.cache.replacePreparedMedia
import ru.garsario.garsario.feature.chats.ui.media.cache.trimPublishedFrames

/**
 * Лёгкие данные кадров удалённых видео для списка сообщений: маленький
 * image-thumbnail и длительность.
 */
@Singleton
class RemoteVideoFrames @Inject constructor(
    private val player: ChatPlayerCache,
) {
    data class Frame(val file: File?, val durationMs: Long?)

    // LRU на 200 записей, синхронизированный: читается и пишется из разных корутин.
    private val memory = Collections.synchronizedMap(lru<Frame>(200))
    // Cooldown для ключей, по которым не удалось получить ни кадр, ни длительность.
    private val failedAt = Collections.synchronizedMap(lru<Long>(200))
    // Не больше двух загрузок/извлечений одновременно.
    private val limiter = Semaphore(2)

    private val dir: File
        get() = File(AppDirs.cacheDir, "media_video_frames").apply { mkdirs() }

    fun cached(url: String): Frame? = memory[url]

    suspend fun get(url: String): Frame? {
        // Fast path without the limiter, so already cached URLs never wait behind slow
        // extractions.
        memory[url]?.let { return it } // fast path вне лимитера
        return withContext(Dispatchers.IO) {
            limiter.withPermit {
                // Checked again after getting the permit, because another coroutine may have
                // filled the entry while this one waited.
                memory[url]?.let { return@withPermit it }
                // Возвращаем "failed" и не пробуем снова ~60 c, чтобы не спамить одним битым видео.
                failedAt[url]?.let { t ->
                    if (System.currentTimeMillis() - t < RETRY_MS) return@withPermit Frame(null, null)
                }

                val frame = load(url)
                // A duration-only or thumbnail-only result counts as success and stays in memory
                // until evicted.
                if (frame.file != null || frame.durationMs != null) {
                    memory[url] = frame
                    failedAt.remove(url)
                } else {
                    // Полностью упало (ни thumb, ни duration): в cooldown, а не в вечный кеш.
                    failedAt[url] = System.currentTimeMillis()
                }
                frame
            }
        }
    }

    private suspend fun load(url: String): Frame {
        val key = url.sha1()
        val jpg = File(dir, "$key.jpg")
        val dur = File(dir, "$key.txt")
        // A zero-length jpg is treated as missing and extracted again. A missing or unparsable
        // duration sidecar gives a null duration.
        if (jpg.exists() && jpg.length() > 0) {
            CacheTrim.touch(jpg) // отмечает кадр как свежий для трима
            return Frame(jpg, dur.takeIf { it.exists() }?.readText()?.trim()?.toLongOrNull())
        }
        // `MediaTool` работает с локальным файлом, поэтому видео сначала берётся из кеша плеера.
        val video = runCatching { player.file(url) }.getOrNull() ?: return Frame(null, null)
        return extract(video, jpg, dur)
    }

    /**
     * Тот же сайдкар-формат, что [load], но из уже имеющегося локального [file].
     * Наполняет [memory]. С [publication] кадр собирается во временные файлы и
     * публикуется через `publishPreparedFrame`, без трима кеша.
     */
    suspend fun seed(url: String, file: File, publication: MediaPublication? = null) {
        val key = url.sha1()
        if (publication != null) {
            var frame: Frame? = null
            publishPreparedFrame(
                AppDirs.cacheDir,
                publication,
                { thumb, stamp ->
                    val built = extract(file, thumb, stamp, trim = false)
                    frame = built
                    // True only when a thumbnail was produced.
                    built.file != null
                },
                { thumb, stamp ->
                    val stable = File(dir, "$key.jpg")
                    replacePreparedMedia(thumb, stable)
                    val stableStamp = File(dir, "$key.txt")
                    // Without a new duration, the old sidecar is deleted so a stale duration is
                    // never paired with the new thumbnail.
                    if (stamp.exists()) replacePreparedMedia(stamp, stableStamp)
                    else stableStamp.delete()
                    memory[url] = Frame(stable, frame?.durationMs)
                },
            )
            // The pair just published is excluded from trimming.
            trimPublishedFrames(dir, setOf(File(dir, "$key.jpg"), File(dir, "$key.txt")), publication)
        } else {
            val jpg = File(dir, "$key.jpg")
            val stamp = File(dir, "$key.txt")
            val built = extract(file, jpg, stamp)
            // Unlike get, a duration without a thumbnail is not cached here.
            if (built.file != null) memory[url] = built
        }
    }

    // Проба длительности и извлечение кадра в [jpg].
    private suspend fun extract(video: File, jpg: File, dur: File, trim: Boolean = true): Frame {
        // Cancellation is rethrown so a cancelled probe is not mistaken for a broken file.
        val ms = try {
            MediaTool.probe(video).durationMs
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (broken: Exception) {
            null
        }
        // The duration is written before the thumbnail is attempted, so it survives a failed
        // thumbnail.
        if (ms != null) dur.writeText(ms.toString())

        // Кадр в крошечный 480px JPEG — чтобы список не развернул полноразмерный mp4.
        // Через raw-промежуток: `MediaTool` пишет сырой кадр сам, `Images` сжимает в prepared.
        val raw = File(jpg.path + ".raw")
        return try {
            MediaTool.thumb(video, raw, MAX_SIDE)
            Images.prepare(raw, jpg, MAX_SIDE, EncodedImageFormat.JPEG, 70)
            raw.delete()
            // Без трима каталог кадров растёт без ограничения (предел 50 МиБ).
            if (trim) CacheTrim.trim(dir, 52_428_800L, setOf(jpg, dur))
            Frame(jpg, ms)
        } catch (cancelled: kotlinx.coroutines.CancellationException) {
            // Отмену пробрасываем; остальные ошибки (например, битый файл) дают кадр без картинки.
            throw cancelled
        } catch (broken: Exception) {
            // Removes a partial jpg so the next load does not accept it as a finished frame.
            jpg.delete()
            Frame(null, ms)
        }
    }

    private companion object {
        const val MAX_SIDE = 480

        /** Окно cooldown для провалившихся ключей. */
        const val RETRY_MS = 60_000L

        /**
         * Access order is true, so reads also reorder entries; that is why both maps are
         * synchronized even for reads. The 201st distinct key evicts the least recently used one.
         */
        fun <V> lru(max: Int) = object : LinkedHashMap<String, V>(16, 0.75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, V>?) = size > max
        }
    }

    /**
     * 40 hex chars; "%02x" on a Byte gives two digits even for negative bytes, e.g. -1 gives "ff".
     */
    private fun String.sha1(): String =
        MessageDigest.getInstance("SHA-1").digest(toByteArray())
            .joinToString("") { "%02x".format(it) }
}
