/*
 * Stores chat media in one disk directory, naming each file by the SHA-1 hex of its URL plus a
 * short extension, and trims the least recently modified files when the directory grows past its
 * cap. Both file() and prefetch() take a per-URL mutex through acquire/release. Each downloads
 * into a ".part" sibling, renames it onto the target and then calls trim with the new file kept.
 * prefetch also requires an address from trustedAutoMediaUrl, enforces a byte limit, disables
 * redirects and runs a watcher that cancels the call once current() returns false. The locks map
 * is the shared state, guarded by synchronized.
 */
package ru.garsario.garsario.feature.chats.ui.media.cache

import java.io.File
import java.io.IOException
import java.net.URI
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import ru.garsario.garsario.core.platform.AppDirs
import ru.garsario.garsario.feature.chats.data.MediaPublication

/** Кеш медиа на диске (AppDirs.cacheDir), sha1(url), лимит ~500 МБ, LRU по mtime.
 *  Загрузка через OkHttpClient «public_media». */
@Singleton
class ChatPlayerCache private constructor(
    private val http: OkHttpClient,
    private val cacheRoot: () -> File,
    private val autoOrigin: String = "https://media.example",
) {
    @Inject
    constructor(@Named("public_media") http: OkHttpClient) : this(
        http = http,
        cacheRoot = { File(AppDirs.cacheDir, DIR) },
    )

    /**
     * Uses a fixed root directory instead of the app cache directory.
     */
    constructor(
        http: OkHttpClient,
        root: File,
        autoOrigin: String = "https://media.example",
    ) : this(http, { root }, autoOrigin)

    private companion object {
        const val DIR = "media_player"

        const val MAX_BYTES = 500L * 1024 * 1024
    }

    /**
     * Each access re-evaluates the root and runs mkdirs, so a removed directory is recreated.
     */
    private val dir: File
        get() = cacheRoot().also { it.mkdirs() }

    /** Локальный File по URL, из кеша или с сетевой качалкой. Возвращает готовый файл. */
    suspend fun file(url: String): File = withContext(Dispatchers.IO) {
        // file: URLs never download: a cached copy under the hashed name wins, otherwise the URI
        // is opened as a local file.
        if (url.startsWith("file:")) return@withContext cachedOrNull(url) ?: File(URI(url))

        val target = cached(url)
        val lock = acquire(url)
        // The check runs under the lock, so a second caller for the same URL waits and then finds
        // the finished file. Touching mtime marks the file as recently used for trim.
        try { lock.mutex.withLock {
            if (target.exists() && target.length() > 0) {
                target.setLastModified(System.currentTimeMillis())
                return@withContext target
            }

            // A partial download never sits under the target name, so the non-empty checks only
            // ever see complete files.
            val partFile = File(target.path + ".part")
            try {
                http.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                    writeCompleteMedia(resp, partFile)
                }
            } catch (failure: Throwable) {
                // Any failure, including cancellation, removes the partial file before rethrowing.
                partFile.delete(); throw failure
            }
            // File.renameTo is platform-dependent and can fail when the destination exists.
            target.delete()
            if (!partFile.renameTo(target)) throw IOException("файл не сохранился")
            trim(keep = target)
            target
        } } finally {
            release(url, lock)
        }
    }

    /** Уже скачанный файл, иначе null (синхронно). */
    fun cachedOrNull(url: String): File? = cached(url).takeIf { it.exists() && it.length() > 0 }

    /** Автозагрузка с доверенного адреса в пределах [maxBytes]; запрос отменяется, как только [current] вернёт false. */
    internal suspend fun prefetch(
        url: String,
        maxBytes: Long,
        expectedSize: Long?,
        current: () -> Boolean,
        publication: MediaPublication,
    ): File = withContext(Dispatchers.IO) {
        val address = trustedAutoMediaUrl(url, autoOrigin)
            ?: throw IOException("Недоверенный адрес медиа")
        // maxBytes must be positive, and a declared size must fall in 0..maxBytes. With maxBytes
        // 1000 and expectedSize 1500 this throws, while a null size skips the check.
        if (!(maxBytes > 0 && (expectedSize == null || expectedSize in 0..maxBytes))) {
            throw IOException("Превышен предел загрузки медиа")
        }
        val lock = acquire(url)
        try { lock.mutex.withLock {
            publication.publish { Unit }
            val target = cached(url)
            // A missing file has length 0 and falls through to the download. An existing file that
            // is empty or over maxBytes throws instead of being fetched again.
            if (target.length() in 1..maxBytes) return@withContext target
            if (target.exists()) throw IOException("Медиа вне предела автозагрузки")
            val part = File(target.path + ".part")
            // Derived client: the response must come from the checked address itself, with 30 s
            // for the whole call and 5 s between reads.
            val client = http.newBuilder()
                .followRedirects(false)
                .followSslRedirects(false)
                .callTimeout(30, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .build()
            val call: Call = client.newCall(Request.Builder().url(address).build())
            // Polls every 100 ms. When current() turns false, finally cancels the call, which
            // aborts the blocking execute.
            val cancellation = launch(Dispatchers.IO) {
                try { while (isActive && current()) delay(100) } finally { call.cancel() }
            }
            try {
                call.execute().use { response -> writeCompleteMedia(response, part, expectedSize, maxBytes, current) }
                // current() is rechecked inside publish before the rename, so a request that went
                // stale during the download never lands in the cache.
                publication.publish {
                    if (!current()) throw CancellationException("Obsolete media request")
                    if (!part.renameTo(target)) throw IOException("файл не сохранился")
                }
                trim(keep = target)
                target
            } catch (failure: Throwable) {
                part.delete(); throw failure
            } finally {
                // withContext waits for its child coroutines, so the watcher must be cancelled or
                // this call would not return.
                cancellation.cancel(); call.cancel()
            }
        } } finally { release(url, lock) }
    }

    fun adopt(file: File, url: String, publication: MediaPublication) {
        adoptPreparedMedia(file, cached(url), publication)
    }

    /**
     * users counts holders and waiters so the entry can be dropped when the last one leaves.
     */
    private class CacheLock(
        val mutex: Mutex = Mutex(),
        var users: Int = 0,
    )

    private val locks = HashMap<String, CacheLock>()

    /**
     * HashMap is not thread-safe, so acquire and release both synchronize on it. Two callers give
     * users 2, and the second release brings it to 0 and removes the entry.
     */
    private fun acquire(url: String): CacheLock = synchronized(locks) {
        locks.getOrPut(url) { CacheLock() }.also { it.users++ }
    }

    private fun release(url: String, lock: CacheLock) = synchronized(locks) {
        lock.users--
        if (lock.users == 0 && locks[url] === lock) locks.remove(url)
    }

    private fun cached(url: String): File {
        // "a/Video.MP4?x=1" gives "MP4?x", then "mp4?x", then "mp4x". With no dot the extension is
        // empty.
        val ext = url.substringAfterLast('/').substringAfterLast('.', "")
            .take(5).lowercase(Locale.ROOT).filter { it.isLetterOrDigit() }
        return File(dir, sha1(url) + if (ext.isNotEmpty()) ".$ext" else "")
    }

    /** LRU: удалить старые файлы, если кеш разбух. Файл [keep] не удаляется. */
    private fun trim(keep: File) {
        // .part files are neither counted nor deleted, so in-progress downloads survive.
        val files = dir.listFiles()?.filter { it.isFile && !it.name.endsWith(".part") } ?: return
        var total = files.sumOf { it.length() }
        if (total <= MAX_BYTES) return
        for (f in files.sortedBy { it.lastModified() }) {
            // Once over 500 MB, the oldest files are deleted until the total is at most 400 MB.
            if (total <= MAX_BYTES * 4 / 5) break
            if (f == keep) continue
            total -= f.length(); f.delete()
        }
    }

    /**
     * Produces 40 lowercase hex characters from the UTF-8 bytes of the URL.
     */
    private fun sha1(s: String): String =
        MessageDigest.getInstance("SHA-1").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
}
