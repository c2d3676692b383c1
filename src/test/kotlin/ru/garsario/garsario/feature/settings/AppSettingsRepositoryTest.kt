/*
 * Checks the settings repository against a loopback MockWebServer through a real Retrofit client
 * built on the app's shared JSON converter. Each repository call consumes exactly one enqueued
 * response, in order, and the test reads the results from the repository's state flow. The first
 * test covers loading public settings and three kinds of save answers: an echoed value, an empty
 * body and a refusal. The second test checks how TextSizeSteps maps slider positions onto text
 * scales.
 */
package ru.garsario.garsario.feature.settings

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.MediaType.Companion.toMediaType
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import ru.garsario.garsario.core.api.xionJson
import ru.garsario.garsario.feature.settings.data.AppSettingsRepository
import ru.garsario.garsario.feature.settings.data.SettingsApi
import ru.garsario.garsario.feature.settings.ui.TextSizeSteps

class AppSettingsRepositoryTest {
    /**
     * Builds a canned JSON response; the code defaults to 200, so only the refusal case passes
     * one.
     */
    private fun json(body: String, code: Int = 200) =
        MockResponse.Builder().code(code).addHeader("Content-Type", "application/json").body(body).build()

    @Test
    fun `status settings load from the server and saving applies the server's answer`() = runTest {
        MockWebServer().use { server ->
            server.start()
            val api = Retrofit.Builder().baseUrl(server.url("/api/"))
                .addConverterFactory(xionJson.asConverterFactory("application/json".toMediaType()))
                .build().create(SettingsApi::class.java)
            // The repository runs in its own IO scope, so load() returns before the answer is
            // applied; the test waits on the state flow instead.
            val repo = AppSettingsRepository(api, CoroutineScope(Dispatchers.IO))
            server.enqueue(json("""{"statusPhotoSeconds":7.9,"statusTtlHours":"x","heritageImageUrl":"/uploads/h.jpg"}"""))
            repo.load()
            // Waits until statusPhotoSeconds differs from 5, the value the test expects before the
            // load lands. Switching to Dispatchers.Default makes withTimeout count real time
            // rather than runTest's virtual clock.
            withContext(Dispatchers.Default) { withTimeout(10_000) { repo.state.first { it.statusPhotoSeconds != 5 } } }
            val public = server.takeRequest()
            assertEquals("/api/settings/public", public.url.encodedPath)
            // The public settings request must carry the no-auth marker header with value "1".
            assertEquals("1", public.headers["X-Xion-No-Auth"])
            assertEquals(7, repo.state.value.statusPhotoSeconds)
            assertEquals(24, repo.state.value.statusTtlHours)

            // The saved value comes from the server's answer: 12 is sent, but 48 is what the state
            // ends up with.
            server.enqueue(json("""{"hours":48}"""))
            repo.saveStatusTtlHours(12)
            assertEquals(48, repo.state.value.statusTtlHours)
            assertEquals("""{"hours":12}""", server.takeRequest().body?.utf8())

            // When the answer has no hours field, the state keeps the requested 10.
            server.enqueue(json("""{}"""))
            repo.saveStatusPhotoSeconds(10)
            assertEquals(10, repo.state.value.statusPhotoSeconds)

            // A 403 surfaces to the caller as HttpException, and the state keeps the earlier 48.
            server.enqueue(json("""{"error":"forbidden"}""", 403))
            assertFailsWith<HttpException> { repo.saveStatusTtlHours(6) }
            assertEquals(48, repo.state.value.statusTtlHours)
        }
    }

    @Test
    fun `text size steps map the slider onto the allowed scales`() {
        // Out-of-range slider positions clamp: -3 gives the first scale, 0.9, and 99 gives the
        // last, 1.5. The scale 1.2 sits at index 2, and 1.15 maps back to itself through indexOf
        // and scaleAt.
        assertEquals(0.9, TextSizeSteps.scaleAt(-3))
        assertEquals(1.5, TextSizeSteps.scaleAt(99))
        assertEquals(2, TextSizeSteps.indexOf(1.2))
        assertEquals(1.15, TextSizeSteps.scaleAt(TextSizeSteps.indexOf(1.15)))
    }
}
