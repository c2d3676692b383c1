/*
 * Exercises StatusesRepository through a Retrofit client on a fresh MockWebServer for each test,
 * using the app's JSON converter. Responses are enqueued in the order the repository will request
 * them, and requests are then taken back in that same order to check paths, queries and bodies.
 * The tests cover publishing a photo story, audience checks that refuse unsupported servers, pages
 * and upload answers that break the story contract, cursor paging over one author's stories, and
 * likes and comments.
 */
package ru.garsario.garsario.feature.statuses

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.MediaType.Companion.toMediaType
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import ru.garsario.garsario.core.api.xionJson
import ru.garsario.garsario.feature.statuses.data.StatusesApi
import ru.garsario.garsario.feature.statuses.data.StatusesRepository
import ru.garsario.garsario.feature.statuses.data.StoryContactsUnavailable
import ru.garsario.garsario.feature.statuses.data.StoryProtectionUnavailable

class StatusesRepositoryTest {
    /**
     * Builds a canned 200 JSON response.
     */
    private fun json(body: String) = MockResponse.Builder().addHeader("Content-Type", "application/json").body(body).build()

    /**
     * A protected story whose media path sits under its own id and whose audience is contacts; the
     * author's display name should join first and last name.
     */
    private fun story(id: String, author: String = "u1") =
        """{"id":"$id","kind":"photo","videoUrl":"/api/statuses/stories/media/$id/original","protectedMedia":true,
           "audience":"contacts","author":{"id":"$author","firstName":"Анна","lastName":"Иванова"}}"""

    /**
     * Gives each test a started server and a repository bound to it under runTest; use() shuts the
     * server down even when an assertion fails.
     */
    private fun <T> withServer(block: suspend (MockWebServer, StatusesRepository) -> T) = runTest {
        MockWebServer().use { server ->
            server.start()
            val api = Retrofit.Builder().baseUrl(server.url("/api/"))
                .addConverterFactory(xionJson.asConverterFactory("application/json".toMediaType()))
                .build().create(StatusesApi::class.java)
            block(server, StatusesRepository(api))
        }
    }

    @Test
    fun `a photo story is uploaded, created and read back from the feed`() = withServer { server, repo ->
        server.enqueue(json("""{"schemaVersion":1,"protectedMedia":true}"""))
        server.enqueue(json("""{"schemaVersion":1,"selected":true,"available":true,"complete":true,"validUntil":"2999-01-01T00:00:00Z"}"""))
        server.enqueue(json("""{"url":"/uploads/a.jpg"}"""))
        server.enqueue(json("""{"schemaVersion":1,"protectedMedia":true,"item":${story("s1")}}"""))
        server.enqueue(json("""{"items":[${story("s1")}],"nextCursor":"c2"}"""))
        val file = File.createTempFile("story", ".jpg").apply { writeBytes(byteArrayOf(1, 2, 3)); deleteOnExit() }

        // The audience check issues two requests, and the repository keeps the checked audience:
        // create later sends contacts without being told.
        repo.checkAudience("contacts")
        val url = repo.uploadFile(file, "photo.jpg", "image/jpeg")
        val item = repo.create(videoUrl = url, kind = "photo", thumbUrl = url, caption = "  привет  ")
        val feed = repo.feed()

        assertEquals("s1", item.id)
        assertEquals("Анна Иванова", item.author.displayName)
        assertEquals(listOf("s1"), feed.map { it.id })
        assertEquals("c2", repo.nextCursor)
        // Skips the two audience-check requests to reach the upload.
        server.takeRequest(); server.takeRequest()
        val upload = server.takeRequest()
        assertEquals("/api/statuses/stories/upload", upload.url.encodedPath)
        val created = xionJson.parseToJsonElement(server.takeRequest().body!!.utf8()).jsonObject
        assertEquals("привет", created["caption"]!!.jsonPrimitive.content)
        assertEquals("contacts", created["audience"]!!.jsonPrimitive.content)
        assertEquals("/uploads/a.jpg", created["videoUrl"]!!.jsonPrimitive.content)
        // The feed is requested with the audience remembered from the check as its scope.
        assertEquals("contacts", server.takeRequest().url.queryParameter("scope"))
    }

    @Test
    fun `an audience check fails on a server without protection or without story contacts`() = withServer { server, repo ->
        server.enqueue(json("""{"schemaVersion":1,"protectedMedia":false}"""))
        assertFailsWith<StoryProtectionUnavailable> { repo.checkAudience("public") }
        server.enqueue(json("""{"schemaVersion":1,"protectedMedia":true}"""))
        // Protection is present but the contacts source is unavailable, so a contacts audience is
        // refused with its own exception.
        server.enqueue(json("""{"schemaVersion":1,"selected":true,"available":false,"complete":true,"validUntil":"2999-01-01T00:00:00Z"}"""))
        assertFailsWith<StoryContactsUnavailable> { repo.checkAudience("contacts") }
    }

    @Test
    fun `pages and items outside the contract are refused`() = withServer { server, repo ->
        // protected media under another story's path
        server.enqueue(json("""{"items":[{"id":"s1","protectedMedia":true,"videoUrl":"/api/statuses/stories/media/s2/original"}]}"""))
        assertFailsWith<IllegalArgumentException> { repo.feed() }
        // more items than asked for
        server.enqueue(json("""{"items":[${story("a")},${story("b")}]}"""))
        // Two items for a limit of 1 breaks the contract, so the page is refused.
        assertFailsWith<IllegalArgumentException> { repo.feed(limit = 1) }
        // an upload answer that points outside the server's uploads
        server.enqueue(json("""{"url":"/uploads/../etc/passwd"}"""))
        val file = File.createTempFile("story", ".jpg").apply { writeBytes(byteArrayOf(1)); deleteOnExit() }
        // The answer's path leaves the uploads directory through a parent step, so the upload is
        // refused.
        assertFailsWith<IllegalArgumentException> { repo.uploadFile(file, "a.jpg", "image/jpeg") }
    }

    @Test
    fun `an author's stories follow the cursors and stop at a repeated one`() = withServer { server, repo ->
        server.enqueue(json("""{"items":[${story("a")}],"nextCursor":"x"}"""))
        server.enqueue(json("""{"items":[${story("b")}]}"""))
        val all = repo.authorStatuses("u1")
        assertEquals(listOf("a", "b"), all.items.map { it.id })
        assertTrue(all.complete)

        // The second page repeats cursor x, and the walk is refused instead of requesting the same
        // page forever.
        server.enqueue(json("""{"items":[${story("a")}],"nextCursor":"x"}"""))
        server.enqueue(json("""{"items":[${story("b")}],"nextCursor":"x"}"""))
        assertFailsWith<IllegalArgumentException> { repo.authorStatuses("u1") }
        // a page holding another author's story is refused
        server.enqueue(json("""{"items":[${story("c", author = "u2")}]}"""))
        assertFailsWith<IllegalArgumentException> { repo.authorStatuses("u1") }
    }

    @Test
    fun `likes and comments go to the story's own paths`() = withServer { server, repo ->
        server.enqueue(json("""{"liked":true,"likes":3}"""))
        server.enqueue(json("""{"id":"c1","text":"ok","authorId":"u2","createdAt":"2026-01-01T10:00:00Z"}"""))
        server.enqueue(json("""[{"id":"c1","text":"ok","author":{"id":"u2","firstName":"Олег"}}]"""))
        val like = repo.toggleLike("s1")
        val added = repo.addComment("s1", "ok")
        val list = repo.comments("s1")
        assertEquals(3, like.likes)
        assertTrue(like.liked)
        // The added comment's answer carries only authorId, yet the result has an author with that
        // id.
        assertEquals("u2", added.author.id)
        // With only a first name, the display name is that first name alone.
        assertEquals("Олег", list.single().author.displayName)
        assertEquals("/api/statuses/stories/s1/like", server.takeRequest().url.encodedPath)
        assertEquals("/api/statuses/stories/s1/comments", server.takeRequest().url.encodedPath)
    }
}
