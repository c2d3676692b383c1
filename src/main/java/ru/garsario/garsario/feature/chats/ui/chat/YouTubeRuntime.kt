/*
 * Prepares the native side of the embedded player. preload extracts two bundled DLLs into the
 * cache directory, loads the WebView2 loader through JNA and builds one WebView2YouTube bridge
 * that every player shares. profile and discardProfile create and delete per-player directories
 * under youtube-player113. The loader and bridge fields are written only inside preload's lock.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import com.sun.jna.NativeLibrary
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.Comparator
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.garsario.garsario.core.platform.AppDirs
import ru.garsario.garsario.ui.platform.youtube113.WebView2YouTube

internal object YouTubeRuntime {
    /**
     * Set only after both libraries are in place; never cleared.
     */
    private var loader: NativeLibrary? = null
    private var bridge: WebView2YouTube? = null

    /**
     * The whole extraction runs on the IO dispatcher while holding the object's lock, so a second
     * caller blocks a thread until the first one finishes.
     */
    suspend fun preload(): WebView2YouTube = withContext(Dispatchers.IO) {
        // The lock makes concurrent callers share one extraction and one bridge. The first result
        // is cached, including the fallback bridge after a failure, so later calls never retry.
        synchronized(this@YouTubeRuntime) {
            bridge?.let { return@withContext it }
            val root = File(AppDirs.cacheDir, "native-youtube113")
            // Any failure in this block, from a missing resource to a failed load, points the
            // bridge at unavailable.dll, a name this code never writes.
            val path = runCatching {
                root.mkdirs()
                listOf("WebView2Loader.dll", "heon-youtube113.dll").forEach { name ->
                    val bytes = javaClass.getResourceAsStream("/native/youtube113/$name")
                        ?.use { it.readNBytes((8 shl 20) + 1) }
                        ?: error("Native resource missing")
                    // Reading one byte past the 8 MiB cap (8 shl 20 = 8,388,608) lets this reject
                    // oversized resources, and it also rejects empty ones.
                    require(bytes.size in 1..(8 shl 20))
                    val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
                    val target = File(root, name)
                    // Rewrite the extracted library only when its content differs from the bundled one.
                    if (!target.isFile || target.length() != bytes.size.toLong() ||
                        !MessageDigest.getInstance("SHA-256").digest(target.readBytes()).contentEquals(digest)
                    ) {
                        // The temp file sits in the same directory, so ATOMIC_MOVE stays within
                        // one file system.
                        val temporary = Files.createTempFile(root.toPath(), name, ".tmp")
                        try {
                            Files.write(temporary, bytes)
                            Files.move(
                                temporary,
                                target.toPath(),
                                StandardCopyOption.ATOMIC_MOVE,
                                StandardCopyOption.REPLACE_EXISTING,
                            )
                        } finally {
                            // This removes a partial temp file when writing or moving fails. After
                            // a successful move, nothing is left to delete.
                            Files.deleteIfExists(temporary)
                        }
                    }
                }
                // Loaded by its absolute path in the extracted directory, and only after both
                // files were written or verified.
                loader = NativeLibrary.getInstance(File(root, "WebView2Loader.dll").absolutePath)
                File(root, "heon-youtube113.dll").toPath()
            }.getOrElse { File(root, "unavailable.dll").toPath() }
            WebView2YouTube(path).also { bridge = it }
        }
    }

    suspend fun profile(): File = withContext(Dispatchers.IO) {
        // Random UUID names give each player its own directory and are what discardProfile checks.
        File(AppDirs.cacheDir, "youtube-player113/${UUID.randomUUID()}").apply { mkdirs() }
    }

    /**
     * Example: a path such as youtube-player113/x/../ followed by a UUID canonicalises to a real
     * child of the root and is deleted, while the root itself or any folder not named as a UUID is
     * left alone.
     */
    suspend fun discardProfile(profile: File) = withContext(Dispatchers.IO) {
        // Canonical paths resolve ".." and symlinks before the parent check.
        val root = File(AppDirs.cacheDir, "youtube-player113").canonicalFile
        val target = profile.canonicalFile
        // Only delete profile directories created by profile().
        if (target.parentFile != root || runCatching { UUID.fromString(target.name) }.isFailure) return@withContext
        // Reverse order deletes children before their directories. Individual delete failures are
        // ignored.
        Files.walk(target.toPath()).use { paths ->
            paths.sorted(Comparator.reverseOrder()).forEach { runCatching { Files.deleteIfExists(it) } }
        }
    }
}
