/*
 * Exercises AuthRepository end to end against a loopback HTTP server. Each test queues canned
 * replies, drives log-in, bootstrap, QR linking, log-out or account deletion, then reads the
 * recorded requests in the order they arrived. It checks the repository's state and the stored
 * tokens. The repository and its Retrofit client are built over the same TokenStorage and
 * SessionEvents, so the tokens the client sends and the expiry events it raises reach the
 * repository directly. Tests pass runTest's backgroundScope, so the repository's own listeners
 * stop with each test.
 */
package ru.garsario.garsario.feature.auth

import java.time.Instant
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import retrofit2.HttpException
import ru.garsario.garsario.core.api.MemoryTokens
import ru.garsario.garsario.core.api.NetworkModule
import ru.garsario.garsario.core.api.SessionEvents
import ru.garsario.garsario.core.api.TokenStorage
import ru.garsario.garsario.core.api.TokenStore
import ru.garsario.garsario.feature.auth.data.AuthApi
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.auth.data.AuthStatus
import ru.garsario.garsario.feature.auth.data.DeviceLinkModule
import ru.garsario.garsario.feature.auth.data.DeviceLinkRepository
import ru.garsario.garsario.feature.auth.data.LinkState
import ru.garsario.garsario.feature.auth.data.SessionHooks

/** Log-in, restore, QR link and the ways a session ends, through AuthRepository on a loopback server. */
class AuthSessionTest {
    /**
     * One server per test instance, closed after each test, so queued replies and recorded
     * requests never carry over into the next test.
     */
    private val api = AuthApiServer()

    @AfterTest fun stop() = api.close()

    /**
     * Builds the repository over a client that shares its token storage and session events. A test
     * that passes its own SessionEvents can therefore raise expiry from outside and watch the
     * repository react.
     */
    private fun auth(
        tokens: TokenStorage,
        scope: CoroutineScope,
        session: SessionEvents = SessionEvents(),
        hooks: Set<SessionHooks> = emptySet(),
    ) = AuthRepository(api.retrofit(tokens, session).create(AuthApi::class.java), tokens, session, hooks, scope)

    @Test
    fun `a log-in by login and password survives a restart of the program`() = runTest {
        // TokenStore keeps the pair with DPAPI; stubs/windows stands in for crypt32 here.
        TokenStore().clear()
        api.reply(authJson("u1", "a1"))
        assertTrue(auth(TokenStore(), backgroundScope).login("ann", "secret"))
        val login = api.server.takeRequest()
        assertEquals("/api/auth/login", login.url.encodedPath)
        // The body holds the identifier and password exactly as typed, with no other fields.
        assertEquals("""{"identifier":"ann","password":"secret"}""", login.body?.utf8())
        assertNull(login.headers["Authorization"])

        // A new store and repository read the saved pair back and confirm it with users/me.
        api.reply(userJson("u1", name = "Anna"))
        // A fresh TokenStore reads back the pair saved by the first one, which is what makes this
        // a restart rather than reuse of memory.
        val restarted = auth(TokenStore(), backgroundScope)
        restarted.bootstrap()
        // Waits for the name, which only the users/me reply supplies, so the check cannot pass on
        // the saved tokens alone.
        val state = restarted.state.first { it.user?.firstName == "Anna" }
        assertEquals(AuthStatus.Authenticated, state.status)
        val me = api.server.takeRequest()
        assertEquals("/api/users/me", me.url.encodedPath)
        // The restored access token goes out as the bearer.
        assertEquals("Bearer a1", me.headers["Authorization"])
    }

    @Test
    fun `a wrong password leaves the user signed out with the server's message`() = runTest {
        // A 401 with a message body models a rejected password.
        api.reply("""{"message":"Неверный логин или пароль"}""", code = 401)
        val repo = auth(MemoryTokens(), backgroundScope)
        assertFalse(repo.login("ann", "bad"))
        assertEquals("Неверный логин или пароль", repo.state.value.error)
        // A failed log-in leaves the status at Unknown rather than Unauthenticated; only the error
        // text changes.
        assertEquals(AuthStatus.Unknown, repo.state.value.status)
    }

    @Test
    fun `without a saved session the start shows the log-in`() = runTest {
        TokenStore().clear()
        val repo = auth(TokenStore(), backgroundScope)
        repo.bootstrap()
        // first skips the initial Unknown. With nothing saved, bootstrap decides without the
        // network, hence zero requests.
        assertEquals(AuthStatus.Unauthenticated, repo.state.first { it.status != AuthStatus.Unknown }.status)
        assertEquals(0, api.server.requestCount)
    }

    @Test
    fun `a QR code confirmed on another device signs in with the tokens it hands over`() = runTest {
        val tokens = MemoryTokens()
        val repo = auth(tokens, backgroundScope)
        val links = DeviceLinkRepository(
            DeviceLinkModule.provideDeviceLinkApi(api.retrofit(tokens), NetworkModule.provideBareClient()), repo,
        )
        // Three replies in order: the link start, a pending wait, then a confirmed wait carrying
        // the tokens and the user.
        api.reply("""{"linkId":"L1","qr":"heon://link/L1","expiresAt":"2999-01-01T00:00:00Z"}""")
        api.reply("""{"status":"pending"}""")
        api.reply("""{"status":"ok","accessToken":"a2","refreshToken":"r2","user":${userJson("u2")}}""")

        // toList returns only because the flow completes after Done.
        val states = links.run().toList()

        // Showing carries the expiry as epoch milliseconds, parsed from the same ISO instant the
        // server sent.
        val expires = Instant.parse("2999-01-01T00:00:00Z").toEpochMilli()
        assertEquals(listOf(LinkState.Loading, LinkState.Showing("heon://link/L1", expires), LinkState.Done), states)
        // The pending answer makes the repository ask wait again, so wait appears twice.
        assertEquals(listOf("/api/auth/link/start", "/api/auth/link/L1/wait", "/api/auth/link/L1/wait"),
            List(3) { api.server.takeRequest().url.encodedPath })
        // The tokens handed over by the other device end up in the shared storage.
        assertEquals("a2" to "r2", tokens.accessToken() to tokens.refreshToken())
        assertEquals(AuthStatus.Authenticated, repo.state.value.status)
        assertEquals("u2", repo.state.value.user?.id)
    }

    @Test
    fun `log-out revokes the refresh token, wipes the user's data and signs out`() = runTest {
        val tokens = MemoryTokens()
        var wiped = 0
        val hook = object : SessionHooks {
            override suspend fun wipeUserData() { wiped++ }
        }
        val repo = auth(tokens, backgroundScope, hooks = setOf(hook))
        api.reply(authJson("u1", "a1"))
        repo.login("ann", "pw")
        // The empty object answers the log-out call.
        api.reply("{}")

        repo.logout()

        // Discards the log-in request.
        api.server.takeRequest()
        val logout = api.server.takeRequest()
        assertEquals("/api/auth/logout", logout.url.encodedPath)
        // The refresh token sent is the one paired with a1 in the log-in reply.
        assertEquals("""{"refreshToken":"r-a1"}""", logout.body?.utf8())
        assertNull(tokens.accessToken())
        assertEquals(1, wiped)
        assertEquals(AuthStatus.Unauthenticated, repo.state.value.status)
    }

    @Test
    fun `a deleted account ends the session locally without calling the server`() = runTest {
        val tokens = MemoryTokens()
        var wiped = 0
        val repo = auth(tokens, backgroundScope, hooks = setOf(object : SessionHooks {
            override suspend fun wipeUserData() { wiped++ }
        }))
        api.reply(authJson("u1", "a1"))
        repo.login("ann", "pw")

        repo.accountDeleted()

        // Only the earlier log-in reached the server; the account deletion is handled locally.
        assertEquals(1, api.server.requestCount)
        assertNull(tokens.refreshToken())
        assertEquals(1, wiped)
        assertEquals(AuthStatus.Unauthenticated, repo.state.value.status)
    }

    @Test
    fun `a session the server no longer refreshes signs the user out`() = runTest {
        val tokens = MemoryTokens()
        val session = SessionEvents()
        val repo = auth(tokens, backgroundScope, session)
        api.reply(authJson("u1", "a1"))
        repo.login("ann", "pw")
        // Two 401s are queued so that me and any renewal after it are both refused, leaving no way
        // to keep the session.
        api.reply("{}", code = 401)
        api.reply("{}", code = 401)

        // A client built over the same tokens and session raises the expiry; the call itself
        // surfaces the final 401.
        assertFailsWith<HttpException> { api.retrofit(tokens, session).create(AuthApi::class.java).me() }

        // Waits for the status to leave Authenticated, since the expiry is handled asynchronously
        // in backgroundScope.
        assertEquals(AuthStatus.Unauthenticated, repo.state.first { it.status != AuthStatus.Authenticated }.status)
        assertNull(tokens.accessToken())
    }

    @Test
    fun `a late expiry of an old session leaves a newer log-in alone`() = runTest {
        val tokens = MemoryTokens()
        val session = SessionEvents()
        val repo = auth(tokens, backgroundScope, session)
        api.reply(authJson("u1", "a1"))
        repo.login("ann", "pw")
        // Keeps the first pair, so its expiry can be reported after a second log-in has replaced
        // it.
        val old = tokens.snapshot()
        api.reply(authJson("u1", "a2"))
        repo.login("ann", "pw")

        session.notifyExpired(old)
        // Lets the repository's listener process the event before asserting; without this the
        // checks would pass before the event is even seen.
        runCurrent()

        assertEquals(AuthStatus.Authenticated, repo.state.value.status)
        assertEquals("a2", tokens.accessToken())
    }
}
