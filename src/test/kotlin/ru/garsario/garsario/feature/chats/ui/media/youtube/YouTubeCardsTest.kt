/*
 * Points OfficialYouTubeOEmbed at a MockWebServer on loopback instead of the real endpoint. Canned
 * JSON decides what fetch returns, and takeRequest shows what was asked. Separate tests cover
 * YouTubeLinks.fromText on plain text and FileYouTubeCardStorage on a temp directory. The server
 * is started before each test and closed after it.
 */
package ru.garsario.garsario.feature.chats.ui.media.youtube

import java.net.InetAddress
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.test.runTest
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.OkHttpClient

/** YouTube cards: the oEmbed answer on loopback, the links found in text, the cards' store. */
class YouTubeCardsTest {
    private val server = MockWebServer()
    private val video = YouTubeVideo("dQw4w9WgXcQ")

    @BeforeTest fun start() = server.start(InetAddress.getLoopbackAddress(), 0)
    @AfterTest fun stop() = server.close()

    /**
     * A fresh client for each call, with the server's path given as the oEmbed address.
     */
    private fun source() = OfficialYouTubeOEmbed(OkHttpClient(), server.url("/oembed").toString())

    @Test
    fun `the title comes from oEmbed and only the video's own preview is kept`() = runTest {
        server.enqueue(MockResponse.Builder().body("""{"title":"Песня","thumbnail_url":"https://i.ytimg.com/vi/dQw4w9WgXcQ/hqdefault.jpg"}""").build())
        assertEquals(YouTubeMetadata("Песня", "https://i.ytimg.com/vi/dQw4w9WgXcQ/hqdefault.jpg"), source().fetch(video))
        val asked = server.takeRequest().url
        // The video is asked for by its full watch url, sent in the url query parameter.
        assertEquals("https://www.youtube.com/watch?v=dQw4w9WgXcQ", asked.queryParameter("url"))

        // A thumbnail from another host is dropped: metadata still comes back, but with no preview
        // url.
        server.enqueue(MockResponse.Builder().body("""{"title":"Чужая","thumbnail_url":"https://evil.example/x.jpg"}""").build())
        assertNull(source().fetch(video)?.previewUrl)
        // A 404 yields no metadata at all rather than an exception.
        server.enqueue(MockResponse.Builder().code(404).build())
        assertNull(source().fetch(video))
    }

    @Test
    fun `links are read from text without markup, each video once`() {
        // Three spellings of one id collapse to one video: a short link, a watch link with a time,
        // and a watch link with an extra parameter.
        val text = "смотри https://youtu.be/dQw4w9WgXcQ и https://www.youtube.com/watch?v=dQw4w9WgXcQ&t=42s, https://youtube.com/watch?v=dQw4w9WgXcQ&x=1"
        assertEquals(listOf(video), YouTubeLinks.fromText(text))
        // A link wrapped in HTML tags is not read.
        assertEquals(emptyList(), YouTubeLinks.fromText("<b>https://youtu.be/dQw4w9WgXcQ</b>"))
    }

    @Test
    fun `the card store writes whole files and refuses ones over the limit`() {
        val dir = Files.createTempDirectory("cards")
        val store = FileYouTubeCardStorage(dir)
        // read takes a size limit; an empty store reads as null.
        assertNull(store.read(10))
        store.write(byteArrayOf(1, 2, 3))
        assertContentEquals(byteArrayOf(1, 2, 3), store.read(10))
        // Three stored bytes over a limit of 2 read as null, not as a cut-off prefix.
        assertNull(store.read(2))
        store.clear()
        assertNull(store.read(10))
    }
}
