/*
 * Turns media URLs into small PNG avatar files for notifications, kept under the app cache
 * directory. Each raw value first passes safeUrl. Then cached either reuses a fresh file or
 * exports one from Coil's memory or disk cache, while warm starts a bounded background download
 * that exports on success. export renders a 128×128 PNG, writes it through a temp file and an
 * atomic move, then prunes old files. Every target is named by the SHA-256 hex of the URL, so
 * cached and warm share the same files.
 */
package ru.garsario.garsario.core.push

import coil3.BitmapImage
import coil3.Image
import coil3.PlatformContext
import coil3.SingletonImageLoader
import coil3.asImage
import coil3.request.ImageRequest
import coil3.request.SuccessResult
import coil3.toBitmap
import java.io.File
import java.net.URI
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.Codec
import org.jetbrains.skia.Data
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image as SkiaImage
import ru.garsario.garsario.core.config.AppConfig
import ru.garsario.garsario.core.platform.AppDirs

object NotificationAvatars {
    // Only plain upload paths on the media host are accepted; anything else yields null.
    fun safeUrl(raw: String?): String? {
        val url = AppConfig.mediaUrl(raw) ?: return null
        return runCatching {
            val u = URI(url)
            // The returns inside this inline lambda exit safeUrl itself, and any URI parsing
            // exception becomes null through getOrNull.
            if (!u.host.equals(URI("https://media.example").host, true)) return null
            if (u.rawQuery != null) return null
            if (!u.path.startsWith("/uploads/")) return null
            // Rejects dot segments, backslashes and paths over 2048 characters.
            if (u.path.split('/').any { it == "." || it == ".." } || '\\' in u.path || u.path.length > 2048) return null
            url
        }.getOrNull()
    }

    private fun folder() = File(AppDirs.cacheDir, "notification_avatars")
    /**
     * The name is always 64 lowercase hex characters plus ".png", the pattern that pruning in
     * export matches.
     */
    private fun file(url: String) = File(folder(), MessageDigest.getInstance("SHA-256").digest(url.toByteArray()).joinToString("") { "%02x".format(it) } + ".png")

    fun cached(raw: String?): File? {
        val url = safeUrl(raw) ?: return null
        return runCatching {
            val target = file(url)
            // A file is reused only if it is 1 byte to 128 KiB long and was modified less than
            // 86,400,000 ms ago.
            if (target.isFile && target.length() in 1..128 * 1024 && System.currentTimeMillis() - target.lastModified() < 24 * 60 * 60 * 1000) return target
            val loader = SingletonImageLoader.get(PlatformContext.INSTANCE)
            // Scans the memory cache keys linearly for one whose key string equals the URL.
            val image = loader.memoryCache?.let { cache -> cache.keys.firstOrNull { it.key == url }?.let(cache::get)?.image }
            if (image != null) return@runCatching export(url, image)
            // The snapshot is looked up by the URL string and closed by use after reading.
            loader.diskCache?.openSnapshot(url)?.use { snapshot ->
                val cached = File(snapshot.data.toString())
                // Files outside 1 byte to 2 MiB are skipped.
                if (cached.length() !in 1..2 * 1024 * 1024) return null
                val bytes = cached.readBytes()
                Data.makeFromBytes(bytes).use { data ->
                    Codec.makeFromData(data).use { codec ->
                        // Skip images too large to decode safely.
                        if (codec.width.toLong() * codec.height > 4_194_304L) return null
                        SkiaImage.makeFromEncoded(bytes).use { decoded -> Bitmap.makeFromImage(decoded).use { export(url, it.asImage()) } }
                    }
                }
            }
        }.getOrNull()
    }

    private val pending = ConcurrentHashMap.newKeySet<String>()
    /**
     * At most two exports run at once, and SupervisorJob keeps one failed job from cancelling the
     * others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(2))

    fun warm(raw: String?) {
        val url = safeUrl(raw) ?: return
        // Caps in-flight URLs at 16, and add returning false drops a URL already pending.
        if (pending.size >= 16 || !pending.add(url)) return
        scope.launch {
            try {
                // The load and export share a 1.8 s budget. A timeout yields null and writes
                // nothing.
                withTimeoutOrNull(1_800L) {
                    val request = ImageRequest.Builder(PlatformContext.INSTANCE).data(url).size(128, 128).build()
                    (SingletonImageLoader.get(PlatformContext.INSTANCE).execute(request) as? SuccessResult)?.let { export(url, it.image) }
                }
            } catch (_: Exception) {
            } finally {
                // Clearing the URL here lets it be warmed again after a failure or timeout.
                pending.remove(url)
            }
        }
    }

    private fun export(url: String, image: Image): File? = runCatching {
        folder().mkdirs()
        val target = file(url)
        val bitmap = image.toBitmap(128, 128)
        // The bitmap may belong to the source image; only close it when it was created here.
        val ownsBitmap = (image as? BitmapImage)?.bitmap !== bitmap
        try {
            SkiaImage.makeFromBitmap(bitmap).use { skiaImage -> skiaImage.encodeToData(EncodedImageFormat.PNG)?.use { data -> data.bytes } }
        } finally {
            if (ownsBitmap) bitmap.close()
        }?.let { bytes ->
            require(bytes.size <= 128 * 1024)
            val part = File.createTempFile("avatar-", ".part", folder())
            try {
                part.writeBytes(bytes)
                // The temp file sits in the same folder as the target, so the atomic move stays
                // within one directory. The later delete only matters when the move failed.
                Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            } finally {
                part.delete()
            }
            // Keep only the 64 most recently written avatars.
            folder().listFiles { f -> f.name.matches(Regex("[0-9a-f]{64}\\.png")) }?.sortedByDescending(File::lastModified)?.drop(64)?.forEach(File::delete)
            target
        }
    }.getOrNull()
}
