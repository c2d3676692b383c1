/*
 * Tests SafetyRepository directly against MockWebServer, with a real AuthRepository over
 * MemoryTokens and an unconnected SocketService. repository() points Retrofit at the server's
 * /api/ base with the shared xionJson converter, so request paths appear under /api/. Responses
 * are queued in order, and each request is taken back off the server in the same order to check
 * its method, path and JSON body. The repositories run their background work in runTest's
 * backgroundScope, which is cancelled when the test ends.
 */
package ru.garsario.garsario.feature.safety

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import ru.garsario.garsario.core.api.MemoryTokens
import ru.garsario.garsario.core.api.SessionEvents
import ru.garsario.garsario.core.api.xionJson
import ru.garsario.garsario.core.realtime.SocketService
import ru.garsario.garsario.feature.auth.data.AuthApi
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.safety.data.AdminReport
import ru.garsario.garsario.feature.safety.data.DeleteAccountRules
import ru.garsario.garsario.feature.safety.data.ReportReason
import ru.garsario.garsario.feature.safety.data.ReportTarget
import ru.garsario.garsario.feature.safety.data.ReportTargetType
import ru.garsario.garsario.feature.safety.data.ReportedContent
import ru.garsario.garsario.feature.safety.data.SafetyApi
import ru.garsario.garsario.feature.safety.data.SafetyRepository
import ru.garsario.garsario.feature.safety.data.SafetyResult

class SafetyRepositoryTest {
    /**
     * The JSON content type lets the kotlinx converter parse the body.
     */
    private fun json(body: String, code: Int = 200) =
        MockResponse.Builder().code(code).addHeader("Content-Type", "application/json").body(body).build()

    /**
     * Only the MockWebServer, the scope and the ReportedContent vary between tests; every other
     * collaborator is built fresh for each call.
     */
    private fun repository(server: MockWebServer, scope: CoroutineScope, reported: ReportedContent): SafetyRepository {
        val retrofit = Retrofit.Builder().baseUrl(server.url("/api/"))
            .addConverterFactory(xionJson.asConverterFactory("application/json".toMediaType())).build()
        val authApi = retrofit.create(AuthApi::class.java)
        val auth = AuthRepository(authApi, MemoryTokens(), SessionEvents(), emptySet(), scope)
        return SafetyRepository(retrofit.create(SafetyApi::class.java), authApi, auth, reported, SocketService(OkHttpClient()), scope)
    }

    @Test
    fun `a report is sent and its content is hidden at once`() = runTest {
        MockWebServer().use { server ->
            server.start()
            val reported = ReportedContent(load = { emptySet() }, save = {})
            val safety = repository(server, backgroundScope, reported)
            server.enqueue(json("""{"ok":true}"""))
            val target = ReportTarget(ReportTargetType.Status, "s1", "u2", "Олег")
            // Two spaces followed by 600 characters arrive as exactly 500 characters, so the
            // comment is capped at 500.
            val result = safety.report(target, ReportReason.Spam, "  " + "x".repeat(600))
            assertTrue(result is SafetyResult.Ok)
            // The key is added as soon as the call returns Ok.
            assertTrue("status:s1" in reported.keys.value)
            val body = xionJson.parseToJsonElement(server.takeRequest().body!!.utf8()).jsonObject
            assertEquals("status", body["targetType"]!!.jsonPrimitive.content)
            assertEquals("spam", body["reason"]!!.jsonPrimitive.content)
            assertEquals(500, body["comment"]!!.jsonPrimitive.content.length)

            // A 429 gives Failed, and nothing is hidden.
            server.enqueue(json("""{"message":"Слишком часто"}""", 429))
            // With only a type and an id, the target uses its defaults for the rest, and the
            // comment is null.
            val failed = safety.report(ReportTarget(ReportTargetType.User, "u3"), ReportReason.Other, null)
            assertTrue(failed is SafetyResult.Failed)
            assertFalse("user:u3" in reported.keys.value)
        }
    }

    @Test
    fun `admin reports, blocking and account deletion read what the server supports`() = runTest {
        MockWebServer().use { server ->
            server.start()
            val safety = repository(server, backgroundScope, ReportedContent(load = { emptySet() }, save = {}))
            // The second item has no id and is dropped, which leaves a single report.
            server.enqueue(json("""{"items":[{"id":"r1","targetType":"status","targetId":"s1","reason":"spam","reporter":{"firstName":"Анна"}},{"targetType":"user"}]}"""))
            val list = (safety.adminReports() as SafetyResult.Ok).value
            assertEquals(listOf("r1"), list.map { it.id })
            // The reason code spam is turned into a label for display.
            assertEquals("Спам", list.single().reasonLabel)
            // openReports equals the number of parsed items.
            assertEquals(1, safety.openReports.value)

            server.enqueue(json("""{"ok":true}"""))
            assertTrue(safety.resolve("r1", ru.garsario.garsario.feature.safety.data.ReportAction.DeleteContent) is SafetyResult.Ok)
            // Resolving removes the report from the count, from 1 to 0.
            assertEquals(0, safety.openReports.value)
            // The earlier list request is still first in the queue, so it is discarded here and
            // the next request is the resolve.
            server.takeRequest()
            assertEquals("""{"action":"delete_content"}""", server.takeRequest().body?.utf8())

            server.enqueue(json("""{"error":"not found"}""", 404))
            // A 404 on the admin list means the feature is missing: the result is NotSupported,
            // and the supported flag turns false.
            assertEquals(SafetyResult.NotSupported, safety.adminReports())
            assertFalse(safety.adminReportsSupported.value)
            // Removes the failed list request so the next takeRequest sees the block.
            server.takeRequest()

            server.enqueue(json("""{"ok":true}"""))
            assertTrue(safety.block("u9") is SafetyResult.Ok)
            assertEquals("/api/users/u9/block", server.takeRequest().url.encodedPath)

            // A 405 on deletion also gives NotSupported.
            server.enqueue(json("""{}""", 405))
            assertEquals(SafetyResult.NotSupported, safety.deleteAccount())
            val delete = server.takeRequest()
            assertEquals("DELETE", delete.method)
            // The DELETE carries a body with the confirmation word in capitals.
            assertEquals("""{"confirm":"УДАЛИТЬ"}""", delete.body?.utf8())
            // canSubmit trims surrounding spaces and ignores case, but a shorter word fails.
            assertTrue(DeleteAccountRules.canSubmit(" удалить "))
            assertFalse(DeleteAccountRules.canSubmit("удали"))
            // An empty object has no id, so it parses to null instead of a report.
            assertEquals(null, AdminReport.fromJson(kotlinx.serialization.json.buildJsonObject { }))
        }
    }
}
