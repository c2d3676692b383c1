/*
 * Checks that the statuses pager goes on to a status appended while the last one was still
 * loading, instead of reporting the feed exhausted. Photos are served as a tiny PNG by the stub
 * server. A bare client rewrites every request to that server, and the app graph is replaced by a
 * proxy that hands out a StoryMediaService built on that client. The scene is then rendered in
 * real time until the pager settles on the second page, the feed reports exhaustion, or ten
 * seconds pass.
 */
package ru.garsario.garsario.feature.statuses

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.ImageComposeScene
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.lang.reflect.Proxy
import java.time.Instant
import javax.imageio.ImageIO
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlinx.coroutines.runBlocking
import mockwebserver3.MockResponse
import okhttp3.Headers.Companion.headersOf
import okio.Buffer
import ru.garsario.garsario.app.di.AppGraph
import ru.garsario.garsario.app.di.DaggerAppGraph
import ru.garsario.garsario.app.di.Xion
import ru.garsario.garsario.core.api.NetworkModule
import ru.garsario.garsario.core.api.SessionEvents
import ru.garsario.garsario.core.api.TokenRefresher
import ru.garsario.garsario.feature.chats.data.ChatsServer
import ru.garsario.garsario.feature.statuses.data.StatusAuthor
import ru.garsario.garsario.feature.statuses.data.StatusItem
import ru.garsario.garsario.feature.statuses.data.StatusesApi
import ru.garsario.garsario.feature.statuses.data.StatusesRepository
import ru.garsario.garsario.feature.statuses.media.StoryMediaService
import ru.garsario.garsario.feature.statuses.ui.StatusActions
import ru.garsario.garsario.feature.statuses.ui.StatusFeedPager
import ru.garsario.garsario.feature.statuses.ui.StatusPageControl
import ru.garsario.garsario.feature.statuses.ui.rememberStatusPager

/** The statuses viewer's pager, its photos fetched from a stories server on loopback. */
class StatusFeedPagerTest {
    private val s = ChatsServer()

    @AfterTest fun close() = s.close()

    /**
     * A protected photo status that expires in one hour, with its media path under /api.
     */
    private fun photo(id: String) = StatusItem(
        id = id, kind = StatusItem.KIND_PHOTO, videoUrl = "/api/statuses/stories/media/$id/original",
        protectedMedia = true, author = StatusAuthor("u2"), expiresAt = Instant.now().plusSeconds(3600),
    )

    @Test
    fun `a photo shown last goes on to the statuses loaded while it played`() {
        // An 8×8 RGB image encoded as PNG bytes, used as the body of every photo.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        val served = headersOf("Content-Type", "image/png", "Cache-Control", "no-store", "X-Content-Type-Options", "nosniff")
        for (id in listOf("p1", "p2")) {
            // HEAD answers with the shared headers and the content length only; GET also sends the
            // bytes. Both routes are set for each photo id.
            s.route("HEAD /statuses/stories/media/$id/original") { MockResponse.Builder().headers(served).addHeader("Content-Length", png.size).build() }
            s.route("GET /statuses/stories/media/$id/original") { MockResponse.Builder().headers(served).body(Buffer().write(png)).build() }
        }
        runBlocking { s.signIn() }
        // The stories host is this loopback server, as the hosts file points it at the stand-in.
        val bare = NetworkModule.provideBareClient().newBuilder().addInterceptor { chain ->
            chain.proceed(chain.request().newBuilder().url(chain.request().url.newBuilder().scheme("http").host(s.server.hostName).port(s.server.port).build()).build())
        }.build()
        // The refresher and the media service share the redirected client. Refresh calls go to the
        // server's /api base.
        val media = StoryMediaService(bare, s.tokens, s.auth, TokenRefresher(s.tokens, SessionEvents(), bare, s.server.url("/api").toString()),
            StatusesRepository(s.retrofit.create(StatusesApi::class.java)), s.scope)
        val graph = DaggerAppGraph.create().also { it.visibility().setWindowState(true, false, true) }
        // Calls to storyMedia and auth return the test's objects, and any other method is
        // forwarded to the real graph. args is null for methods without parameters, hence orEmpty.
        Xion.graph = Proxy.newProxyInstance(AppGraph::class.java.classLoader, arrayOf(AppGraph::class.java)) { _, m, args ->
            when (m.name) { "storyMedia" -> media; "auth" -> s.auth; else -> m.invoke(graph, *args.orEmpty()) }
        } as AppGraph

        // The scene reads this state, so replacing the list recomposes the pager with the new
        // count.
        val statuses = mutableStateOf(listOf(photo("p1")))
        var pager: PagerState? = null
        var exhausted = false
        val actions = StatusActions({}, {}, {}, {}, {})
        val scene = ImageComposeScene(400, 700) {
            val list = statuses.value
            StatusFeedPager(
                list, rememberStatusPager(0) { list.size }.also { pager = it }, null, {}, true, false, 1, 24, {},
                actions, StatusPageControl(), onExhausted = { exhausted = true },
            )
        }
        // The first frame shows only p1.
        scene.render(0)
        // the author's refresh brings a second status while the first is still loading
        statuses.value = listOf(photo("p1"), photo("p2"))
        val start = System.nanoTime()
        // The loop stops when the feed reports exhaustion, when the pager settles on page 1, or
        // after 10_000_000_000 ns (ten seconds). Frames are about 16 ms apart.
        while (!exhausted && pager?.settledPage != 1 && System.nanoTime() - start < 10_000_000_000) {
            scene.render(System.nanoTime() - start); Thread.sleep(16)
        }
        // Reaching the appended status must not report exhaustion.
        assertFalse(exhausted)
        assertEquals(1, pager?.settledPage)
        scene.close()
    }
}
