/*
 * A loopback MockWebServer and the Retrofit the app builds, aimed at the server's /api prefix.
 * That Retrofit carries the auth header interceptor, the token authenticator and the diagnostics
 * interceptor. Replies are queued in order, and userJson and authJson build the usual bodies.
 */
package ru.garsario.garsario.feature.auth

import java.net.InetAddress
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.Headers
import retrofit2.Retrofit
import ru.garsario.garsario.core.api.AuthHeaderInterceptor
import ru.garsario.garsario.core.api.NetworkModule
import ru.garsario.garsario.core.api.SessionEvents
import ru.garsario.garsario.core.api.TokenAuthenticator
import ru.garsario.garsario.core.api.TokenRefresher
import ru.garsario.garsario.core.api.TokenStorage
import ru.garsario.garsario.core.runtime.DiagnosticBuffer
import ru.garsario.garsario.core.runtime.DiagnosticsInterceptor

/** A loopback server and the Retrofit the program builds in NetworkModule, pointed at it. */
class AuthApiServer : AutoCloseable {
    /**
     * Port 0 lets the system pick a free loopback port.
     */
    val server = MockWebServer().apply { start(InetAddress.getLoopbackAddress(), 0) }

    fun retrofit(tokens: TokenStorage, session: SessionEvents = SessionEvents()): Retrofit {
        val bare = NetworkModule.provideBareClient()
        val prefix = server.url("/api").toString()
        // The refresher gets the bare client and the same prefix, so refresh calls reach this
        // server without going through the authenticated client.
        val client = NetworkModule.provideApiClient(
            bare, AuthHeaderInterceptor(tokens), TokenAuthenticator(TokenRefresher(tokens, session, bare, prefix)),
            DiagnosticsInterceptor(DiagnosticBuffer()),
        )
        return NetworkModule.provideRetrofit(client, prefix)
    }

    /**
     * Queued replies are served in request order.
     */
    fun reply(body: String, code: Int = 200) =
        server.enqueue(MockResponse(code, Headers.headersOf("Content-Type", "application/json"), body))

    override fun close() = server.close()
}

fun userJson(id: String, name: String = "Ann") = """{"id":"$id","login":"ann","firstName":"$name","lastName":"Lee"}"""

/**
 * The refresh token is the access token with an r- prefix.
 */
fun authJson(id: String, access: String) = """{"user":${userJson(id)},"accessToken":"$access","refreshToken":"r-$access"}"""
