/*
 * Builds the API client the way NetworkModule does and serves it from a MockWebServer on loopback.
 * Queued replies script a 401, the refresh answer and the retry. The recorded requests are then
 * read back in order to check the headers, the refresh body and the final token snapshot.
 */
package ru.garsario.garsario.core.api

import java.net.InetAddress
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.test.runTest
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Request
import ru.garsario.garsario.core.runtime.DiagnosticBuffer
import ru.garsario.garsario.core.runtime.DiagnosticsInterceptor

/** The API client as NetworkModule builds it: auth header, token authenticator and refresher. */
class TokenRefreshTest {
    private val server = MockWebServer()

    /**
     * Port 0 lets the system pick a free port.
     */
    @BeforeTest fun start() = server.start(InetAddress.getLoopbackAddress(), 0)

    @AfterTest fun stop() = server.close()

    private fun apiClient(tokens: TokenStorage, session: SessionEvents): OkHttpClient {
        val bare = NetworkModule.provideBareClient()
        // The refresher gets the bare client, not the API client built from it below.
        val refresher = TokenRefresher(tokens, session, bare, server.url("/api").toString())
        return NetworkModule.provideApiClient(
            bare, AuthHeaderInterceptor(tokens), TokenAuthenticator(refresher), DiagnosticsInterceptor(DiagnosticBuffer()),
        )
    }

    private fun reply(code: Int, body: String = "") = MockResponse(code, Headers.headersOf(), body)

    @Test
    fun `a 401 refreshes the pair once and retries with the new access token`() {
        val tokens = MemoryTokens("old-access", "old-refresh")
        // The replies are served in queue order: the first call's 401, the refresh answer, then
        // the retried call.
        server.enqueue(reply(401))
        server.enqueue(reply(200, """{"accessToken":"new-access","refreshToken":"new-refresh"}"""))
        server.enqueue(reply(200, "{}"))

        val response = apiClient(tokens, SessionEvents()).newCall(Request(server.url("/api/users/me"))).execute()

        assertEquals(200, response.code)
        // takeRequest returns requests in arrival order: original, refresh, retry.
        assertEquals("Bearer old-access", server.takeRequest().headers["Authorization"])
        val refresh = server.takeRequest()
        assertEquals("/api/auth/refresh", refresh.url.encodedPath)
        assertEquals("""{"refreshToken":"old-refresh"}""", refresh.body?.utf8())
        assertEquals("Bearer new-access", server.takeRequest().headers["Authorization"])
        // A refresh keeps the session epoch.
        assertEquals(TokenSnapshot("new-access", "new-refresh", 0), tokens.snapshot())
    }

    @Test
    fun `a refresh the server rejects ends the session and reports it expired`() = runTest {
        val tokens = MemoryTokens("old-access", "old-refresh")
        val session = SessionEvents()
        // Started undispatched so it subscribes to expired before the call can emit.
        val expired = async(start = CoroutineStart.UNDISPATCHED) { session.expired.first() }
        server.enqueue(reply(401))
        // The second 401 answers the refresh request itself.
        server.enqueue(reply(401))

        val response = apiClient(tokens, session).newCall(Request(server.url("/api/users/me"))).execute()

        assertEquals(401, response.code)
        // Only the call and the refresh reach the server. No retry follows a failed refresh.
        assertEquals(2, server.requestCount)
        // Clearing bumped the epoch from 0 to 1 and dropped both tokens.
        assertEquals(TokenSnapshot(null, null, 1), tokens.snapshot())
        // The expired event carries the snapshot as it stands after the clear.
        assertEquals(tokens.snapshot(), expired.await())
    }
}
