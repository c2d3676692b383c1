/*
 * Checks CallsLogRepository against a MockWebServer bound to loopback on a free port, with
 * Retrofit decoding through the app's xionJson. Two responses are queued up front and served in
 * the order of the requests. The first page must expose missedUnseen and a nextBefore cursor. The
 * cursor then fetches an older page, whose missing nextBefore ends paging. The test also checks
 * how groupCallsHistory merges neighbouring missed calls and how an answered outgoing call's
 * status is worded.
 */
package ru.garsario.garsario.feature.calls.log

import java.net.InetAddress
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.MediaType.Companion.toMediaType
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import ru.garsario.garsario.core.api.xionJson

/** Job: the calls tab's history in pages and the missed count, from the server on loopback. */
class CallsLogRepositoryTest {
    private val server = MockWebServer()

    @BeforeTest fun start() = server.start(InetAddress.getLoopbackAddress(), 0)

    @AfterTest fun stop() = server.close()

    /**
     * The base URL ends in /api/, so relative endpoint paths resolve under it, as the recorded
     * targets below show.
     */
    private fun repository(): CallsLogRepository {
        val api = Retrofit.Builder()
            .baseUrl(server.url("/api/"))
            .addConverterFactory(xionJson.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(CallsLogApi::class.java)
        return CallsLogRepository(api, kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO))
    }

    /**
     * Builds one history entry as JSON in which only id, status, direction and time vary.
     * durationSec is fixed at 61 so that the status text has to show both minutes and seconds.
     */
    private fun entry(id: String, status: String, direction: String, createdAt: String) =
        """{"id":"$id","chatId":"c1","chatType":"direct","chatTitle":"Оля","peerId":"u2","direction":"$direction",""" +
            """"status":"$status","durationSec":61,"video":false,"createdAt":"$createdAt","callerName":"Оля","callerId":"u2"}"""

    @Test
    fun `pages follow the cursor, the first page carries the missed count, neighbouring calls group`() = runBlocking<Unit> {
        server.enqueue(MockResponse.Builder().body(
            """{"items":[${entry("1", "missed", "incoming", "2026-12-14T10:00:00Z")},${entry("2", "missed", "incoming", "2026-12-14T09:59:00Z")}],""" +
                """"nextBefore":"2","missedUnseen":2}""",
        ).build())
        server.enqueue(MockResponse.Builder().body("""{"items":[${entry("3", "answered", "outgoing", "2026-12-13T08:00:00Z")}]}""").build())
        val repo = repository()

        val first = repo.history()
        // takeRequest returns requests in arrival order, so this one belongs to the first history
        // call. That call has no before parameter and carries no query.
        assertEquals("/api/calls/history", server.takeRequest().target)
        assertEquals(2, repo.missedUnseen.value)
        assertEquals("2", first.nextBefore)
        // Both entries are missed and incoming, so each must report missedIncoming.
        assertTrue(first.items.all { it.missedIncoming })
        val groups = groupCallsHistory(first.items)
        // Two missed calls one minute apart in the same chat fold into a single group, whose title
        // adds the count in brackets.
        assertEquals(listOf("Оля (2)"), groups.map { it.title })

        val older = repo.history(before = first.nextBefore)
        assertEquals("/api/calls/history?before=2", server.takeRequest().target)
        assertNull(older.nextBefore)
        // A duration of 61 seconds reads as 1 minute 1 second after the outgoing label. The second
        // page omits nextBefore, which parses to null.
        assertEquals("Исходящий · 1 мин 1 сек", older.items.single().statusText)
    }
}
