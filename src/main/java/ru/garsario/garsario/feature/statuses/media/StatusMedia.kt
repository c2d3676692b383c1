/*
 * Prepares status media in a cache subfolder: photos become downscaled JPEGs, videos are probed
 * for duration and size, and video thumbnails are rendered as small JPEGs. Outputs are named
 * through newFile, so they all land in dir, which lets drop and dropStale delete them without
 * touching files kept elsewhere. Image work runs on the IO dispatcher, and each decoded image is
 * closed once even when resize or flatten return their input. videoInfo and videoThumbnail rethrow
 * cancellation but turn other failures into null.
 */
package ru.garsario.garsario.feature.statuses.media

import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.skia.EncodedImageFormat
import ru.garsario.garsario.core.log.Log
import ru.garsario.garsario.core.platform.AppDirs
import ru.garsario.garsario.core.platform.Images
import ru.garsario.garsario.core.platform.MediaTool
import ru.garsario.garsario.feature.chats.ui.media.prep.ImagePrep
import kotlin.math.roundToInt

/** Подготовка медиа статуса: сжатие фото, превью и длительность видео. */
@Singleton
class StatusMedia @Inject constructor() {

    /**
     * Created on each access if missing, so callers need no setup step first.
     */
    val dir: File
        get() = File(AppDirs.cacheDir, DIR).apply { mkdirs() }

    /**
     * Appended to file names so two files made in the same millisecond still get distinct names.
     */
    private val seq = AtomicInteger()

    fun newFile(prefix: String, ext: String): File =
        File(dir, "${prefix}_${System.currentTimeMillis()}_${seq.incrementAndGet()}.$ext")

    /**
     * An unreadable source comes back as is instead of failing; any later failure deletes the
     * partial output and rethrows, and the decoded original is closed in every case.
     */
    suspend fun preparePhoto(src: File): File = withContext(Dispatchers.IO) {
        val original = try {
            Images.readUpright(src)
        } catch (e: Exception) {
            Log.i(TAG, "фото не читается: ${e.javaClass.simpleName}")
            return@withContext src
        }
        val out = newFile("photo", "jpg")
        try {
            // A 4000x3000 photo becomes 1600x1200; one 1200 wide keeps its size.
            val (w, h) = ImageMath.targetSize(original.width, original.height, PHOTO_MAX_WIDTH)
            val resized = Images.resize(original, w, h)
            // JPEG has no alpha channel, so images that are not opaque go through
            // ImagePrep.flatten first.
            val flattened = if (resized.isOpaque) resized else ImagePrep.flatten(resized)
            out.writeBytes(Images.encode(flattened, EncodedImageFormat.JPEG, PHOTO_QUALITY))
            // resize and flatten may hand back their input, so each image is closed only once.
            if (flattened !== resized) flattened.close()
            if (resized !== original) resized.close()
            out
        } catch (e: Exception) {
            drop(out)
            throw e
        } finally {
            original.close()
        }
    }

    suspend fun videoInfo(file: File): VideoInfo? = try {
        val probe = MediaTool.probe(file)
        // Missing dimensions become 0; the probe reports no rotation, so it is 0 here.
        VideoInfo(
            durationMs = probe.durationMs,
            width = probe.width ?: 0,
            height = probe.height ?: 0,
            rotation = 0,
        )
    } catch (e: Exception) {
        // Rethrown so a cancelled coroutine stops instead of receiving null.
        if (e is CancellationException) throw e
        Log.i(TAG, "ролик не читается: ${e.javaClass.simpleName}")
        null
    }

    /**
     * The raw frame file is deleted in the outer finally whether or not a thumbnail was made.
     */
    suspend fun videoThumbnail(file: File): File? {
        val raw = newFile("thumbraw", "img")
        return try {
            try {
                MediaTool.thumb(file, raw, THUMB_WIDTH)
                withContext(Dispatchers.IO) {
                    val original = Images.readUpright(raw)
                    try {
                        // Keeps the frame's aspect ratio at THUMB_WIDTH, e.g. a 1920x1080 frame
                        // gives 480x270, and is never below 1.
                        val h = (original.height * (THUMB_WIDTH.toFloat() / original.width))
                            .roundToInt().coerceAtLeast(1)
                        val resized = Images.resize(original, THUMB_WIDTH, h)
                        val flattened = if (resized.isOpaque) resized else ImagePrep.flatten(resized)
                        val out = newFile("thumb", "jpg")
                        out.writeBytes(Images.encode(flattened, EncodedImageFormat.JPEG, THUMB_QUALITY))
                        if (flattened !== resized) flattened.close()
                        if (resized !== original) resized.close()
                        out
                    } finally {
                        original.close()
                    }
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                Log.i(TAG, "превью не получилось: ${e.javaClass.simpleName}")
                null
            }
        } finally {
            drop(raw)
        }
    }

    /** Удаляет временные файлы. Не трогает исходники, лежащие вне `statuses`. */
    fun drop(vararg files: File?) {
        for (file in files) {
            if (file == null) continue
            // Canonical paths compare the real location, so only files directly inside dir are
            // deleted; files in its subfolders or elsewhere are skipped, and delete failures are
            // ignored.
            val parent = file.parentFile?.canonicalPath
            if (parent != dir.canonicalPath) continue
            runCatching { file.delete() }
        }
    }

    fun drop(path: String?) {
        if (path != null) drop(File(path))
    }

    /** Удаляет из каталога файлы старше [STALE_MS]. */
    fun dropStale(nowMs: Long = System.currentTimeMillis()) {
        // If the folder can't be listed, listFiles gives null and nothing happens; a file modified
        // 25 hours before nowMs is deleted, one 23 hours old stays.
        dir.listFiles()?.forEach { file ->
            if (nowMs - file.lastModified() > STALE_MS) {
                runCatching { file.delete() }
            }
        }
    }

    companion object {
        private const val TAG = "XionStatuses"
        private const val DIR = "statuses"

        // Сутки.
        private const val STALE_MS = 24L * 60 * 60 * 1000

        /**
         * Photos wider than this are scaled down to it; the JPEG qualities below use the 0 to 100
         * scale.
         */
        const val PHOTO_MAX_WIDTH = 1600
        const val PHOTO_QUALITY = 85
        /**
         * Passed to MediaTool.thumb and also the width the thumbnail is finally resized to.
         */
        const val THUMB_WIDTH = 480
        const val THUMB_QUALITY = 70
    }
}
