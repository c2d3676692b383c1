/*
 * Produces a locally re-encoded mp4 copy of a chat video for desktop playback and keeps it in a
 * size-capped disk cache keyed by the source string. A call first checks for a finished file
 * without locking. If none exists, it takes the mutex, checks again, encodes the player cache's
 * file into a temporary file and renames it into place. It then trims the directory while still
 * holding the lock, so at most one encode or trim runs per instance.
 */
package ru.garsario.garsario.feature.chats.ui.media.cache

import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.garsario.garsario.core.log.Log
import ru.garsario.garsario.core.platform.AppDirs
import ru.garsario.garsario.feature.chats.ui.media.MediaRules
import ru.garsario.garsario.feature.chats.ui.media.prep.VideoInput
import ru.garsario.garsario.feature.chats.ui.media.prep.WindowsVideoCompressor
import ru.garsario.garsario.ui.platform.VideoRescue

/**
 * Перекодирует ролики для ПК и хранит результат в дисковом кэше.
 *
 * - rescue: берёт файл ролика из [ChatPlayerCache], перекодирует его через
 *   [WindowsVideoCompressor] и отдаёт URI готового файла (или null, если не вышло).
 * - trim: удаляет самые старые по mtime файлы, пока кэш больше MAX_BYTES.
 */
@Singleton
public class PcVideoRescue @Inject constructor(
    private val cache: ChatPlayerCache,
) : VideoRescue {

    /**
     * The getter builds a new File and calls mkdirs on every access, so the folder is recreated if
     * it was removed.
     */
    private val dir: File
        get() = File(AppDirs.cacheDir, DIR).apply { mkdirs() }

    private val lock = Mutex()

    override suspend fun rescue(source: String): String? {
        // The same source string always maps to the same 40-hex-digit name.
        val out = File(dir, sha1(source) + ".mp4")
        // A non-empty file with the final name counts as finished, because it only gets that name
        // through the rename of a completed temp file.
        if (out.exists() && out.length() > 0) return out.toURI().toString()

        return lock.withLock {
            // Checks again because another caller may have produced this file while this one
            // waited for the lock.
            if (out.exists() && out.length() > 0) return@withLock out.toURI().toString()

            val local = cache.file(source)
            val tmp = File(dir, out.nameWithoutExtension + "_part.mp4")
            val started = System.currentTimeMillis()
            try {
                // Encoding writes to the temp name so an interrupted run never leaves a
                // half-written file under the final name.
                WindowsVideoCompressor().compress(VideoInput.Local(local), tmp, MediaRules.VideoQuality.Standard) { }
                if (!tmp.exists() || tmp.length() == 0L) {
                    return@withLock null
                }
                // Clears any existing target before renaming, since File.renameTo can fail when
                // the target exists.
                out.delete()
                if (!tmp.renameTo(out)) return@withLock null
            } finally {
                // After a successful rename this has nothing to delete; otherwise it removes the
                // partial output.
                tmp.delete()
            }
            Log.i(TAG, "ролик перекодирован для ПК за ${System.currentTimeMillis() - started} мс")
            trim()
            out.toURI().toString()
        }
    }

    private suspend fun trim() {
        withContext(Dispatchers.IO) {
            // Skips temp files so an output still being encoded is neither counted nor deleted.
            val files = dir.listFiles()
                ?.filter { it.isFile && !it.name.endsWith("_part.mp4") }
                ?.sortedBy { it.lastModified() }
                ?: return@withContext
            var total = files.sumOf { it.length() }
            // Deletes files from oldest to newest until the total fits: with 350 MB total and an
            // 80 MB oldest file, one deletion leaves 270 MB and the loop stops.
            for (f in files) {
                if (total <= MAX_BYTES) break
                total -= f.length()
                f.delete()
            }
        }
    }

    private fun sha1(s: String): String {
        val md = java.security.MessageDigest.getInstance("SHA-1")
        return md.digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    private companion object {
        const val TAG = "XionVideo"
        const val DIR = "video_pc"
        /**
         * 300 MiB, which is 314,572,800 bytes.
         */
        const val MAX_BYTES = 300L * 1024 * 1024
    }
}
