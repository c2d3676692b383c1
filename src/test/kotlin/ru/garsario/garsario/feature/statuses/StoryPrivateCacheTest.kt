/*
 * Exercises a private on-disk cache for protected story media. StoryPrivateCache is built over a
 * temporary root directory. Each file call takes an owner key, a story item, a current() check and
 * a StoryFetch, and returns the cached File. The fake fetcher records every path and HEAD flag it
 * is asked for, so the tests can tell a full download from a header check. One test follows a
 * first fetch, a cached second read and retiring the owner; the other sends four kinds of refused
 * request and checks that none leaves a media file behind.
 */
package ru.garsario.garsario.feature.statuses

import java.nio.file.Files
import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlinx.coroutines.test.runTest
import ru.garsario.garsario.feature.statuses.data.StatusAuthor
import ru.garsario.garsario.feature.statuses.data.StatusItem
import ru.garsario.garsario.feature.statuses.media.StoryBytes
import ru.garsario.garsario.feature.statuses.media.StoryFetch
import ru.garsario.garsario.feature.statuses.media.StoryPrivateCache

class StoryPrivateCacheTest {
    private val photo = StatusItem(
        id = "s1", kind = StatusItem.KIND_PHOTO, videoUrl = "/api/statuses/stories/media/s1/original",
        protectedMedia = true, author = StatusAuthor("u1"), expiresAt = Instant.now().plusSeconds(3600),
    )
    private val bytes = byteArrayOf(9, 8, 7, 6)

    /**
     * Serves one fixed MIME type and body for any path; calls keeps each request in order as a
     * path paired with its HEAD flag.
     */
    private class Served(val mime: String, val body: ByteArray) : StoryFetch {
        val calls = mutableListOf<Pair<String, Boolean>>()
        override suspend fun fetch(path: String, head: Boolean): StoryBytes {
            calls += path to head
            // Always answers with status 200 and the full body length as the size; a HEAD request
            // gets an empty body but the same size.
            return StoryBytes(200, mime, body.size.toLong(), if (head) ByteArray(0) else body, false)
        }
    }

    @Test
    fun `protected media is fetched once and then served from the private cache`() = runTest {
        val root = Files.createTempDirectory("stories").toFile()
        val cache = StoryPrivateCache(root)
        val served = Served("image/jpeg", bytes)
        // The first call reads the headers and then downloads the body, so it records a HEAD and
        // then a GET for the same path.
        val first = cache.file("owner", photo, thumbnail = false, current = { true }, fetcher = served)
        val second = cache.file("owner", photo, thumbnail = false, current = { true }, fetcher = served)
        assertContentEquals(bytes, first.readBytes())
        assertEquals(first, second)
        // the second call only checks the headers
        assertEquals(listOf(photo.videoUrl to true, photo.videoUrl to false, photo.videoUrl to true), served.calls)
        // retiring the owner removes its entries
        cache.retire("owner")
        assertFalse(first.exists())
    }

    @Test
    fun `wrong type, foreign paths, revoked access and expired stories are refused`() = runTest {
        val root = Files.createTempDirectory("stories").toFile()
        val cache = StoryPrivateCache(root)
        assertFailsWith<IllegalStateException> {
            cache.file("o", photo, false, { true }, Served("text/html", bytes))
        }
        // The item's id is s1 but its path names s2, and this is refused as an argument error
        // rather than a state error.
        assertFailsWith<IllegalArgumentException> {
            cache.file("o", photo.copy(videoUrl = "/api/statuses/stories/media/s2/original"), false, { true }, Served("image/jpeg", bytes))
        }
        assertFailsWith<IllegalStateException> {
            cache.file("o", photo, false, { false }, Served("image/jpeg", bytes))
        }
        assertFailsWith<IllegalStateException> {
            cache.file("o", photo.copy(expiresAt = Instant.now().minusSeconds(1)), false, { true }, Served("image/jpeg", bytes))
        }
        // Counts only names ending in .media, so none of the four refusals may leave such a file
        // in the root.
        assertEquals(0, root.listFiles()!!.count { it.name.endsWith(".media") })
    }
}
