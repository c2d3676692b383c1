/*
 * Keeps a directory of story media files limited by size, count and age, each file named by
 * SHA-256 hashes of the owner key and the media path. file() validates the path and sends a HEAD
 * through the StoryFetch. It then reuses a fresh copy of the same length, or downloads, writes
 * atomically and evicts old entries. retire(), release() and prune() delete files. All file and
 * pin work runs under one Mutex on the IO dispatcher. Pins keep a file alive: removing a pinned
 * file only marks it retired, and the last release() deletes it.
 */
package ru.garsario.garsario.feature.statuses.media

import java.io.File
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import ru.garsario.garsario.feature.statuses.data.StatusItem
import ru.garsario.garsario.feature.statuses.data.StoryContract

/**
 * now can be injected, so expiry and TTL can be judged against a controlled clock.
 */
class StoryPrivateCache(
    private val root: File,
    private val fetch: StoryFetch? = null,
    private val now: () -> Long = System::currentTimeMillis,
) {
    private val mutex = Mutex()
    /**
     * Counts the open pins per file name. retired lists names whose deletion was deferred by a pin
     * or failed.
     */
    private val pins = mutableMapOf<String, Int>()
    private val retired = mutableSetOf<String>()

    /**
     * fetcher defaults to the constructor's fetch, and requireNotNull throws
     * IllegalArgumentException when neither is given.
     */
    suspend fun file(owner: String, item: StatusItem, thumbnail: Boolean, current: () -> Boolean, fetcher: StoryFetch = requireNotNull(fetch), pin: Boolean = false, onPinned: (File) -> Unit = {}): File =
        withContext(Dispatchers.IO) {
        mutex.withLock {
            fun checkAccess() {
                val expiresAt = item.expiresAt
                // current() is re-checked after every suspension or file step, since the story can
                // be retired or expire while fetching or writing.
                check(current() && (expiresAt == null || expiresAt.toEpochMilli() > now())) { "Retired or expired story" }
            }
            checkAccess()
            // For a thumbnail, a photo without thumbUrl falls back to its videoUrl, and a video
            // without thumbUrl throws.
            val path = if (thumbnail) item.thumbUrl ?: item.takeIf { it.isPhoto }?.videoUrl ?: error("No thumbnail") else item.videoUrl
            // Protected media must match the exact contract path for this item; unprotected media
            // is accepted only for the legacy_public audience with a legacy path.
            require(if (item.protectedMedia) path == "/api/statuses/stories/media/${StoryContract.id(item.id)}/${if (thumbnail && item.thumbUrl != null) "thumb" else "original"}" else item.audience == "legacy_public" && StoryContract.legacy(path))
            // Cache key: owner hash plus media path hash
            val name = digest(owner) + "-" + digest(path)
            // mkdirs runs before the canonical check, so the root exists when it is resolved.
            root.mkdirs()
            require(root.canonicalFile == root.absoluteFile.normalize()) { "Private cache root must not redirect" }
            // Photos and thumbnails get the .media suffix and videos get .mp4; managed()
            // recognises only these two.
            val file = File(root, "$name.${if (item.isPhoto || thumbnail) "media" else "mp4"}")
            // A symlink or redirecting path fails the canonical check.
            require(file.canonicalFile == file.absoluteFile.normalize() && !java.nio.file.Files.isSymbolicLink(file.toPath()))

            // The HEAD decides access. A 403 or 404 also drops any cached copy for this path,
            // while other failures leave the copy in place.
            val head = fetcher.fetch(path, true)
            if (!current() || head.status != 200 || head.partial || !mime(head.mime, item, thumbnail)) {
                if (head.status == 403 || head.status == 404) remove(file)
                error("Story access unavailable")
            }
            // The HEAD length bounds both reuse and download. For example, a HEAD of 5,000,000
            // bytes needs a cached file or a body of exactly 5,000,000 bytes.
            val expected = head.length ?: error("Missing story length")
            require(expected in 1..MAX_FILE)
            checkAccess()
            // A cached copy is reused only when its length matches the head response and its age
            // is within TTL.
            if (file.isFile && file.length() == expected && now() - file.lastModified() in 0..TTL) {
                // A reused file is unmarked as retired, so a later release() does not delete it.
                retired -= file.name
                return@withLock retain(pin, file, onPinned)
            }

            val response = fetcher.fetch(path, false)
            checkAccess()
            require(response.status == 200 && !response.partial && mime(response.mime, item, thumbnail))
            require(response.bytes.size.toLong() == expected && response.length == expected)
            // If it is left behind, prune() deletes it by its story-<digits>.part name.
            val temporary = java.nio.file.Files.createTempFile(root.toPath(), "story-", ".part")
            try {
                java.nio.file.Files.write(temporary, response.bytes)
                checkAccess()
                // The write goes to a temporary file and then moves over the target, so readers
                // never see a partial entry. The finally block clears the temporary file if the
                // move fails.
                java.nio.file.Files.move(temporary, file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
                // The modified time is the entry's age for all TTL checks, and it is reset by each
                // fresh download.
                check(file.setLastModified(now()))
                // Access may have been revoked during the move, so the fresh file is removed
                // before rethrowing.
                try { checkAccess() } catch (e: Exception) { remove(file); throw e }
            } finally { java.nio.file.Files.deleteIfExists(temporary) }

            // Evict unpinned entries that are stale or exceed the size/count limits
            val entries = root.listFiles().orEmpty().filter(::managed).sortedBy { it.lastModified() }
            // The totals include the new file and pinned files, which are counted but never
            // deleted. For example, 70 MiB in total with an unpinned oldest file of 10 MiB drops
            // to 60 MiB, and younger files are then kept.
            var size = entries.sumOf { it.length() }
            var count = entries.size
            // Oldest first. The current file and pinned files are never evicted, and a file within
            // TTL is kept once size and count are back under the limits.
            entries.filter { it != file && pins[it.name] == null }.forEach { old ->
                if (size > MAX_CACHE || count > 128 || now() - old.lastModified() !in 0..TTL) {
                    val bytes = old.length()
                    // The totals drop only when the delete succeeds.
                    if (old.delete()) { size -= bytes; count -= 1 }
                }
            }
            // Pinned files can keep the cache over its limits, so the new entry is dropped rather
            // than kept.
            if (size > MAX_CACHE || count > 128) { remove(file); error("Private story cache is busy") }
            retain(pin, file, onPinned)
        }
    }

    /**
     * The pin is counted and reported through onPinned while the mutex is still held, so the
     * caller records it before any release() can run.
     */
    private fun retain(pin: Boolean, file: File, onPinned: (File) -> Unit): File {
        if (pin) {
            pins[file.name] = (pins[file.name] ?: 0) + 1
            onPinned(file)
        }
        return file
    }

    /**
     * Returns true only when every file for the owner was deleted. A missing root counts as done,
     * and a pinned or undeletable file makes the result false.
     */
    suspend fun retire(owner: String): Boolean = withContext(Dispatchers.IO) {
        mutex.withLock {
            if (!root.exists()) return@withLock true
            require(root.canonicalFile == root.absoluteFile.normalize())
            val prefix = digest(owner) + "-"
            root.listFiles().orEmpty().filter { managed(it) && it.name.startsWith(prefix) }.map(::remove).all { it }
        }
    }

    suspend fun release(file: File): Unit = withContext(Dispatchers.IO) { mutex.withLock {
        // Accepts only managed files directly inside the root. A file with no pin count is
        // ignored.
        require(root.canonicalFile == root.absoluteFile.normalize() && file.parentFile.canonicalFile == root.canonicalFile && managed(file))
        when (val count = pins[file.name]) {
            null -> Unit
            in 2..Int.MAX_VALUE -> pins[file.name] = count - 1
            else -> {
                pins -= file.name
                // This is where a file retired while pinned is finally deleted.
                if (file.name in retired) remove(file)
            }
        }
    } }

    /**
     * Deletes expired entries, or only marks them retired if pinned, and removes leftover
     * temporary downloads.
     */
    suspend fun prune(): Unit = withContext(Dispatchers.IO) { mutex.withLock {
        if (!root.exists()) return@withLock
        require(root.canonicalFile == root.absoluteFile.normalize())
        root.listFiles().orEmpty().filter { managed(it) && now() - it.lastModified() !in 0..TTL }.forEach(::remove)
        root.listFiles().orEmpty().filter { it.name.matches(Regex("story-[0-9]+\\.part")) }.forEach { it.delete() }
    } }

    private fun remove(file: File): Boolean {
        // A pinned file is only marked retired and reports false; release() deletes it once the
        // last pin drops.
        if (pins[file.name] != null) { retired += file.name; return false }
        // A file that is already gone counts as removed.
        val removed = !file.exists() || file.delete()
        if (removed) retired -= file.name else retired += file.name
        return removed
    }

    /**
     * 64 lowercase hex characters, as managed() expects.
     */
    private fun digest(value: String) = MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }

    /**
     * Eviction, retire and prune ignore any file in the directory whose name does not match this
     * pattern.
     */
    private fun managed(file: File): Boolean = Regex("[a-f0-9]{64}-[a-f0-9]{64}\\.(media|mp4)").matches(file.name)

    /**
     * Parameters after ';' and case are ignored, so "Image/JPEG; q=1" matches image/jpeg. A
     * missing Content-Type never matches.
     */
    private fun mime(value: String?, item: StatusItem, thumb: Boolean): Boolean {
        val type = value?.substringBefore(';')?.trim()?.lowercase()
        return if (thumb || item.isPhoto) type in setOf("image/jpeg", "image/png", "image/webp")
        else type in setOf("video/mp4", "video/webm", "video/quicktime")
    }

    companion object {
        /**
         * 24 hours in milliseconds. MAX_FILE is 31,457,280 bytes, and MAX_CACHE is 67,108,864
         * bytes.
         */
        const val TTL = 86_400_000L
        const val MAX_FILE = 30L * 1024 * 1024
        const val MAX_CACHE = 64L * 1024 * 1024
    }
}
