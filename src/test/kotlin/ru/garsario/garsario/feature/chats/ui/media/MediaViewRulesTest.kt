/*
 * Covers the media viewer's gallery list, the auto-download queue's per-network limits, and the
 * native GIF decoder with its size and bounds checks. msg builds messages with one attachment per
 * kind, and each attachment's URL ends in the message id and the attachment's index. The queue
 * test runs on a real IO scope, cancelled in finally. Its downloader publishes the URL into a
 * blocking queue that the test polls.
 */
package ru.garsario.garsario.feature.chats.ui.media

import java.time.Instant
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.feature.chats.data.ChatMessage
import ru.garsario.garsario.feature.chats.ui.media.autodownload.AutoDownloadConfig
import ru.garsario.garsario.feature.chats.ui.media.autodownload.AutoDownloadQueue
import ru.garsario.garsario.feature.chats.ui.media.autodownload.AutoDownloadRequest
import ru.garsario.garsario.feature.chats.ui.media.autodownload.AutoMediaKind
import ru.garsario.garsario.feature.chats.ui.media.autodownload.AutoNetwork
import ru.garsario.garsario.feature.chats.ui.media.animation.ChatAnimationLimits
import ru.garsario.garsario.feature.chats.ui.media.animation.NativeChatAnimation
import ru.garsario.garsario.feature.chats.ui.media.view.gallery.GalleryRules

/** What the photo viewer pages through, and what is downloaded without asking. */
class MediaViewRulesTest {
    private fun msg(id: String, at: String, vararg kinds: String, type: String = "text") = ChatMessage(
        id, "c1", "u1", null, Instant.parse(at), type = type,
        attachments = kinds.mapIndexed { i, kind -> Attachment(kind = kind, url = "https://media.example/$id-$i") },
    )

    @Test
    fun `the gallery pages photos and videos oldest first, with the opened one even when not loaded, and never calls`() {
        // The page arrives newest first. It holds a video with a file, a voice message, two
        // images, and a call message that carries an image.
        val page = listOf(
            msg("m3", "2024-05-10T12:00:00Z", "video", "file"),
            msg("m2", "2024-05-10T11:00:00Z", "voice"),
            msg("m1", "2024-05-10T10:00:00Z", "image", "image"),
            msg("call", "2024-05-10T09:00:00Z", "image", type = "call"),
        )
        val old = msg("m0", "2024-05-01T10:00:00Z", "image")
        // The origin is not on the page, yet it is included because it is the opened item.
        val items = GalleryRules.collect(page, origin = old)
        // Oldest first: m0, m1 once per image, then m3's video. The file, the voice message and
        // the call's image are skipped.
        assertEquals(listOf("m0", "m1", "m1", "m3"), items.map { it.message.id })
        assertEquals(listOf(false, false, false, true), items.map { it.isVideo })
        assertEquals(2, GalleryRules.reconcile(items.drop(1), items[0].key, 5))
    }

    @Test
    fun `auto-download takes what the network's profile allows, once, and nothing offline`() {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val network = MutableStateFlow(AutoNetwork.WIFI)
        val done = LinkedBlockingQueue<String>()
        // The downloader ignores its other arguments and publishes only the request's URL.
        val queue = AutoDownloadQueue(scope, MutableStateFlow(AutoDownloadConfig()), network, { request, _, _ ->
            request.publication.publish { done += request.url }
        })
        fun request(url: String, kind: AutoMediaKind, mib: Long) =
            AutoDownloadRequest("me", url, kind, mib * 1024 * 1024, { true }, { write -> write() })
        try {
            // enqueue returns whether the request was accepted, and an accepted photo is
            // downloaded within ten seconds.
            assertTrue(queue.enqueue(request("photo", AutoMediaKind.PHOTO, 3)))
            assertEquals("photo", done.poll(10, TimeUnit.SECONDS))
            assertFalse(queue.enqueue(request("photo", AutoMediaKind.PHOTO, 3)), "already fetched")
            assertFalse(queue.enqueue(request("video", AutoMediaKind.VIDEO, 3)), "videos are off by default")
            // An 11 MiB photo is refused even on Wi-Fi under the default config.
            assertFalse(queue.enqueue(request("big", AutoMediaKind.PHOTO, 11)))
            network.value = AutoNetwork.MOBILE
            assertFalse(queue.enqueue(request("six", AutoMediaKind.PHOTO, 6)), "5 MiB on mobile")
            network.value = AutoNetwork.OFFLINE
            // Offline, even a 1 MiB voice message is refused.
            assertFalse(queue.enqueue(request("voice", AutoMediaKind.VOICE, 1)))
        } finally {
            // Cancelling the scope stops the queue's workers even if an assertion failed.
            scope.cancel()
        }
    }

    /** Two 2×1 frames, red then blue, looping for ever; the second frame's 20 ms delay is too short. */
    private val gif = (
        "474946383961" + "0200" + "0100" + "800000" + "ff0000" + "0000ff" +
            "21ff0b" + "4e45545343415045322e30" + "03010000" + "00" +
            "21f904" + "00" + "1400" + "0000" + "2c" + "0000" + "0000" + "0200" + "0100" + "00" + "02" + "02040a00" +
            "21f904" + "00" + "0200" + "0000" + "2c" + "0000" + "0000" + "0200" + "0100" + "00" + "02" + "024c0a00" +
            "3b"
        ).chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    @Test
    fun `an animated GIF plays its frames with their delays, at most three loops, and a broken one is refused`() {
        // use closes the decoded animation once the checks are done.
        NativeChatAnimation.decode(gif).use { animation ->
            assertEquals(listOf(200, 40), animation.info.delaysMs)
            // Pixels are compared as packed ARGB ints with full alpha.
            assertEquals(listOf(0xffff0000.toInt(), 0xff0000ff.toInt()), listOf(animation.pixel(0, 1, 0), animation.pixel(1, 1, 0)))
            // The file asks to loop for ever, but playback is capped at three loops.
            assertEquals(3, animation.loops)
        }
        // A copy one byte short is refused by inspect with IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> { ChatAnimationLimits.inspect(gif.copyOf(gif.size - 1)) }
        val outside = gif.copyOf().also { it[gif.size - 15] = 2 } // the last frame starts at x = 2, past the screen
        assertFailsWith<IllegalArgumentException> { ChatAnimationLimits.inspect(outside) }
    }
}
