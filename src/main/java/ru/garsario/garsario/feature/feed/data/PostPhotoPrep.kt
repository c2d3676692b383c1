/*
 * Re-encodes a photo on the IO dispatcher into a uniquely named cached JPEG with the size
 * Images.prepare reports; discard later deletes such files.
 */
package ru.garsario.garsario.feature.feed.data

import java.io.File
import java.io.IOException
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.skia.EncodedImageFormat
import ru.garsario.garsario.core.platform.AppDirs
import ru.garsario.garsario.core.platform.Images

/**
 * Готовит фото поста к загрузке: пережимает через [Images.prepare]
 * (1920, JPEG, качество 80) в кэш-папку feed_upload.
 */
@Singleton
class PostPhotoPrep @Inject constructor() {

    /**
     * Recomputed on each access, so the folder is recreated if the cache was cleared.
     */
    private val dir: File
        get() = File(AppDirs.cacheDir, "feed_upload").apply { mkdirs() }

    suspend fun prepare(source: File): PreparedPhoto = withContext(Dispatchers.IO) {
        val out = File(dir, "post_${UUID.randomUUID()}.jpg")
        try {
            val (w, h) = Images.prepare(source, out, 1920, EncodedImageFormat.JPEG, 80)
            PreparedPhoto(out, w, h)
        } catch (e: Exception) {
            // Removes any partly written output, then wraps every failure as IOException.
            out.delete()
            throw IOException("фото не прочиталось", e)
        }
    }

    fun discard(photos: List<PreparedPhoto>) {
        // Each delete is guarded, so one failure doesn't stop the rest.
        photos.forEach { runCatching { it.file.delete() } }
    }
}
