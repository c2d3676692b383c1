package ru.garsario.garsario.feature.chats.ui.media.view

import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import ru.garsario.garsario.core.config.AppConfig
import ru.garsario.garsario.core.platform.AppDirs
import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.feature.chats.data.ContactCard
import ru.garsario.garsario.feature.chats.ui.media.MediaRules
import ru.garsario.garsario.feature.chats.ui.media.cache.CacheTrim
import ru.garsario.garsario.feature.chats.ui.media.cache.ChatPlayerCache
import ru.garsario.garsario.feature.chats.ui.media.cache.trustedAutoMediaUrl
import ru.garsario.garsario.feature.chats.ui.media.cache.writeCompleteMedia
import ru.garsario.garsario.ui.platform.DesktopActions
import ru.garsario.garsario.ui.platform.FilePicker

/**
 * Скачивает вложение во временную папку и открывает системной программой.
 * Дедуп по URL: имя на диске — sha1(url)-папка + имя файла.
 */
@Singleton
class MediaFileOpener private constructor(
    internal val http: OkHttpClient,
    private val cacheRoot: () -> File,
    private val playerCache: ChatPlayerCache? = null,
) {
    @Inject
    constructor(
        @Named("public_media") http: OkHttpClient,
        playerCache: ChatPlayerCache,
    ) : this(http, { File(AppDirs.cacheDir, "media_files") }, playerCache)

    constructor(http: OkHttpClient, root: File, playerCache: ChatPlayerCache? = null) :
        this(http, { root }, playerCache)

    /**
     * This holds the raw att.url values, not the resolved URLs.
     */
    private val _downloading = MutableStateFlow<Set<String>>(emptySet())
    val downloading: StateFlow<Set<String>> = _downloading.asStateFlow()
    private val contactPreviews = ContactPreviewCache()
    /** The running download calls by raw att.url. */
    private val calls = ConcurrentHashMap<String, Call>()

    /** Stops the running download of [url] (a raw att.url), if any; its open() then fails. */
    fun cancel(url: String) { calls[url]?.cancel() }

    internal suspend fun clearContactPreviews(owner: Any) {
        contactPreviews.clear(owner)
    }

    internal suspend fun contactPreview(
        att: Attachment,
        owner: Any,
        current: () -> Boolean,
    ): ContactCard? {
        if (!ContactCard.isContact(att)) return null
        return contactPreviews.get(att, owner, current) {
            withContext(Dispatchers.IO) {
                try {
                    // A local file is read directly, without the size limits applied to downloads.
                    att.localPath?.let { return@withContext ContactCard.read(File(it)) }
                    // Empty or oversized (> 16 KiB) metadata skips the request.
                    if (att.size?.let { it <= 0L || it > 16L * 1024L } == true) {
                        return@withContext null
                    }
                    val url = AppConfig.mediaUrl(att.url) ?: return@withContext null
                    // Only trusted media URLs are fetched.
                    if (trustedAutoMediaUrl(url) == null) return@withContext null
                    val cached = openerCacheFile(att, url).takeIf { it.isFile }
                    if (cached != null) return@withContext ContactCard.read(cached)
                    // Redirects are disabled so the request cannot leave the checked URL; the
                    // whole call is capped at 5 seconds.
                    http.newBuilder()
                        .followRedirects(false)
                        .followSslRedirects(false)
                        .callTimeout(5, TimeUnit.SECONDS)
                        .build()
                        .newCall(Request.Builder().url(url).build())
                        .execute()
                        .use { response ->
                            val body = response.body ?: return@withContext null
                            // contentLength() is -1 when the length is unknown, so this check
                            // passes and the bounded read below still enforces the limit.
                            if (!response.isSuccessful || body.contentLength() > 16L * 1024L) {
                                return@withContext null
                            }
                            // Reads one byte past the limit so an oversized payload is not taken as complete.
                            body.byteStream().use { stream ->
                                ContactCard.parse(stream.readNBytes(16 * 1024 + 1))
                            }
                        }
                } catch (cancellation: CancellationException) {
                    // Cancellation is rethrown so the catch-all below does not swallow it.
                    throw cancellation
                } catch (_: Exception) {
                    null
                }
            }
        }
    }

    /** Гарантирует локальный файл и открывает его. null при успехе, иначе текст ошибки. */
    suspend fun open(att: Attachment): String? {
        // With no local path, a download already running for this URL makes open return null, the
        // same result as success, so a second tap does nothing.
        if (att.localPath == null && att.url in _downloading.value) return null // уже скачивается
        val file = att.localPath?.let { File(it) }
            ?: download(att)
            ?: return "Не удалось скачать файл. Проверьте интернет и попробуйте ещё раз."
        if (!file.exists()) return "Файла уже нет на компьютере."
        return if (DesktopActions.openFile(file)) null
        else "На телефоне нет приложения, которое открывает такие файлы."
    }

    /** Показывает нативный диалог сохранения и копирует готовый файл. null — сохранено или отмена. */
    suspend fun saveAs(att: Attachment): String? =
        (saveAsResult(att) as? SaveResult.Failed)?.message

    /**
     * Returns whether the file was saved, the dialog was canceled, or saving failed with a message.
     */
    suspend fun saveAsResult(att: Attachment): SaveResult {
        // Existing local file, otherwise a download.
        val file = fetch(att)
            ?: return SaveResult.Failed(
                "Не удалось скачать файл. Проверьте интернет и попробуйте ещё раз.",
            )
        val suggested = safeName(MediaRules.displayName(att.name) ?: file.name)
        val destination = FilePicker.save("Сохранить как", suggested)
            ?: return SaveResult.Canceled
        return try {
            withContext(Dispatchers.IO) {
                file.copyTo(destination, overwrite = true)
            }
            SaveResult.Saved
        } catch (cancellation: CancellationException) {
            // Cancellation is rethrown so the catch-all below does not report it as a failed save.
            throw cancellation
        } catch (_: Exception) {
            SaveResult.Failed("Не удалось сохранить файл")
        }
    }

    sealed interface SaveResult {
        data object Saved : SaveResult
        data object Canceled : SaveResult
        data class Failed(val message: String) : SaveResult
    }

    /** Обеспечивает локальный файл без запуска системной программы. */
    suspend fun fetch(att: Attachment): File? {
        // A recorded local path is never re-downloaded; if that file is gone, the result is null.
        val local = att.localPath ?: return download(att)
        return File(local).takeIf { it.exists() }
    }

    /**
     * Where a download of [att] from [url] is kept. The folder is the first 16 hex digits of the
     * SHA-1 of the resolved URL, so every name saved for one URL shares a folder.
     */
    private fun openerCacheFile(att: Attachment, url: String): File =
        File(File(cacheRoot(), sha1(url).take(16)), safeName(MediaRules.displayName(att.name) ?: url.substringAfterLast('/')))

    private suspend fun download(att: Attachment): File? {
        val url = AppConfig.mediaUrl(att.url) ?: return null
        val root = cacheRoot()
        val target = openerCacheFile(att, url)
        target.parentFile.mkdirs()
        // Target reuse has the same size-compatibility rule as every cache source below.
        if (target.exists() && target.length() > 0 && (att.size == null || att.size == target.length())) {
            CacheTrim.touch(target)
            return target
        }
        // Reuse a size-compatible copy from the player cache or a sibling file.
        val reusableCache = playerCache?.cachedOrNull(url)
            ?.takeIf { att.size == null || it.length() == att.size }
        // Any other non-empty, non-.part file in this URL's folder with a matching size is taken
        // as the same content under another name.
        val reusable = reusableCache ?: target.parentFile
            .listFiles()
            ?.firstOrNull { it != target && it.isFile && !it.name.endsWith(".part") && it.length() > 0L && (att.size == null || it.length() == att.size) }
        if (reusable != null) {
            return withContext(Dispatchers.IO) {
                // Copy rather than move, so the player cache or sibling file stays usable.
                reusable.copyTo(target, overwrite = true)
                // The cache is trimmed to 300 MiB (314,572,800 bytes), and the new target is never
                // evicted.
                CacheTrim.touch(target); CacheTrim.trim(root, 300L * 1024 * 1024, setOf(target)); target
            }
        }
        if (att.url in _downloading.value) return null // уже скачивается
        _downloading.update { it + att.url }
        val call = http.newCall(Request.Builder().url(url).build()).also { calls[att.url] = it }
        return try {
            withContext(Dispatchers.IO) {
                val part = File(target.path + ".part")
                // Download into a sibling .part file, then publish it under the target name.
                part.parentFile?.mkdirs()
                call.execute().use { resp -> writeCompleteMedia(resp, part, att.size) }
                // Fall back to copying when the rename fails.
                if (!part.renameTo(target)) { part.copyTo(target, overwrite = true); part.delete() }
                CacheTrim.trim(root, 300L * 1024 * 1024, setOf(target)); target
            }
        } catch (cancel: CancellationException) {
            // The partial file is removed before cancellation propagates, so no stale .part file
            // is left in the folder.
            File(target.path + ".part").delete(); throw cancel
        } catch (_: Exception) {
            File(target.path + ".part").delete(); null
        } finally {
            // The URL is removed on success, failure and cancellation alike, so a later call can
            // retry.
            calls.remove(att.url, call)
            _downloading.update { it - att.url }
        }
    }

    /** Имя, безопасное для любой ФС: /, \, ., пустоту не принимаем. */
    private fun safeName(name: String): String {
        // This replaces backslash, slash, colon, *, ?, quote, <, >, | and control characters
        // U+0000–U+001F with an underscore. For example, "../a:b" becomes ".._a_b", and then
        // "_a_b" once the leading dots are stripped.
        val cleaned = name.replace(Regex("[\\\\/:*?\"<>|\\u0000-\\u001f]"), "_")
            .trim()
            .trimStart('.')
        // An empty result becomes "file", and names are capped at 120 characters.
        return cleaned.ifEmpty { "file" }.take(120)
    }

    private fun sha1(s: String): String =
        MessageDigest.getInstance("SHA-1").digest(s.toByteArray())
            .joinToString("") { "%02x".format(it) }
}
