/*
 * Serves canned HTTP answers from a MockWebServer on loopback and feeds each response into
 * writeCompleteMedia, checking that a .part file survives only when its body is complete. It then
 * asks GalleryFiles to save an attachment whose local file does not exist. It expects a Failed
 * result carrying the user message, returned as a value rather than thrown.
 */
package ru.garsario.garsario.feature.chats.ui.media.view.gallery

import java.io.File
import java.io.IOException
import java.net.InetAddress
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlinx.coroutines.runBlocking
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Request
import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.feature.chats.ui.media.cache.ChatPlayerCache
import ru.garsario.garsario.feature.chats.ui.media.cache.writeCompleteMedia
import ru.garsario.garsario.feature.chats.ui.media.view.MediaFileOpener

/** Saving a chat file to disk: the download is written whole or not at all, before the save dialog. */
class GalleryFilesTest {
    /**
     * Port 0 lets the system choose a free port, and server.url builds addresses on it.
     */
    private val server = MockWebServer().apply { start(InetAddress.getLoopbackAddress(), 0) }
    private val http = OkHttpClient()
    private val dir = File("target/test-home/gallery-${System.nanoTime()}").apply { mkdirs() }

    @AfterTest fun close() = server.close()

    /**
     * use closes the response whether writeCompleteMedia returns or throws.
     */
    private fun download(response: MockResponse, part: File, expected: Long?) {
        server.enqueue(response)
        http.newCall(Request.Builder().url(server.url("/uploads/a.bin")).build()).execute().use { writeCompleteMedia(it, part, expected) }
    }

    @Test
    fun `a download is kept only when whole, and a file that can't be had fails the save before any dialog`() = runBlocking {
        val part = File(dir, "a.bin.part")
        // Ten bytes against an expected 10: the part file is kept with the whole body.
        download(MockResponse(200, Headers.headersOf(), "0123456789"), part, 10)
        assertEquals("0123456789", part.readText())

        // Only 5 of the expected 10 bytes arrive, so the write fails and the part file is removed.
        assertFailsWith<IOException> { download(MockResponse(200, Headers.headersOf(), "01234"), part, 10) }
        assertFalse(part.exists())
        assertFailsWith<IOException> {
            // Even with no expected size, a 206 answer covering bytes 0-4 of a 10-byte total is
            // refused and its part file removed.
            download(MockResponse(206, Headers.headersOf("Content-Range", "bytes 0-4/10"), "01234"), part, null)
        }
        assertFalse(part.exists())

        val files = GalleryFiles(MediaFileOpener(http, dir), ChatPlayerCache(http))
        val gone = Attachment(kind = "file", url = "file://" + File(dir, "gone.bin").absolutePath)
        // The failure comes back as a SaveResult value with the user-facing text, not as an
        // exception.
        assertEquals(
            MediaFileOpener.SaveResult.Failed("Не удалось скачать файл. Проверьте интернет и попробуйте ещё раз."),
            files.saveAsResult(gone),
        )
    }
}
