/*
 * Manages the chat outbox queue directory and a separate prepared-media directory. stash copies a
 * source file into a new, uniquely named file in the queue and returns its path. drop,
 * dropPrepared and clear delete such files later. Each delete resolves the canonical path and
 * removes only regular files whose parent is the matching root, skipping symbolic links. The roots
 * are lambdas, so the injected instance reads the platform directories on every call.
 */
package ru.garsario.garsario.feature.chats.data

import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.StandardOpenOption
import javax.inject.Inject
import javax.inject.Singleton
import ru.garsario.garsario.core.platform.AppDirs

@Singleton
class OutboxFiles private constructor(
    private val queueRoot: () -> File,
    private val preparedRoot: () -> File
) {
    /**
     * The injected form keeps the queue under the app files directory and prepared media under the
     * cache directory.
     */
    @Inject constructor() : this(
        queueRoot = { File(AppDirs.filesDir, "chat_outbox") },
        preparedRoot = { File(AppDirs.cacheDir, "media_prep") }
    )

    /**
     * In this form, prepared media defaults to a media_prep sibling of the queue directory.
     */
    constructor(directory: File, prepared: File = File(directory.parentFile, "media_prep")) : this(
        queueRoot = { directory },
        preparedRoot = { prepared }
    )

    fun dir(): File {
        val directory = queueRoot().absoluteFile
        // A symlinked root is refused, so nothing is written through a link. A missing root is
        // created on demand.
        if (Files.isSymbolicLink(directory.toPath())) error("Invalid queue directory")
        if (!directory.isDirectory && !directory.mkdirs()) error("Queue directory unavailable")
        return directory
    }

    fun stash(path: String, name: String? = null): String {
        val directory = dir()
        val source = name ?: File(path).name
        // Any character other than a letter, digit, underscore, dot or hyphen becomes an
        // underscore, and only the last 140 characters are kept; for example, "my photo (1).jpg"
        // becomes "my_photo__1_.jpg".
        val safe = source.replace(Regex("[^A-Za-z0-9_.-]"), "_").takeLast(140)
        // createTempFile creates a new empty file with a unique middle part, so stashing the same
        // name twice never collides.
        val target = Files.createTempFile(directory.toPath(), "queued_", "_$safe").toFile()
        return try {
            File(path).inputStream().use { input ->
                Files.newOutputStream(
                    target.toPath(),
                    StandardOpenOption.WRITE,
                    StandardOpenOption.TRUNCATE_EXISTING,
                    LinkOption.NOFOLLOW_LINKS
                ).use(input::copyTo)
            }
            target.path
        } catch (error: Exception) {
            // The partly written copy is removed before rethrowing, so a failed stash leaves no
            // file in the queue.
            target.delete()
            throw error
        }
    }

    fun drop(path: String) {
        try {
            val directory = dir()
            val source = File(path)
            if (Files.isSymbolicLink(source.toPath())) return
            val file = source.canonicalFile
            // Only regular files sitting directly in the queue directory are removed.
            if (file.parentFile == directory.canonicalFile &&
                Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS)) file.delete()
        } catch (_: Exception) {
        }
    }

    fun dropPrepared(path: String) {
        val source = File(path)
        if (Files.isSymbolicLink(source.toPath())) return
        // If the path cannot be resolved, there is nothing to delete.
        val file = runCatching { source.canonicalFile }.getOrElse { return }
        val directory = preparedRoot().canonicalFile
        if (file.parentFile == directory &&
            Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS)) file.delete()
    }

    fun clear() {
        try {
            val directory = dir()
            // Every entry goes through drop, so only regular files are removed. The directory
            // delete then succeeds only if the directory ended up empty.
            directory.listFiles()?.forEach { drop(it.path) }
            directory.delete()
        } catch (_: Exception) {
        }
    }
}
