/*
 * Drives the e-mail recovery dialog's request and confirm functions directly. It passes them the
 * dialog's state as MutableState holders, a repository built over a loopback server, and a scope
 * whose launches each helper joins before returning. Each step's outcome is read back from those
 * holders and from the requests the server recorded, so a test sees both what the dialog shows and
 * what went over the wire. The password reset runs signed out, while binding an e-mail needs a
 * signed-in owner captured from the repository after a log-in.
 */
package ru.garsario.garsario.feature.auth

import androidx.compose.runtime.mutableStateOf
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import ru.garsario.garsario.core.api.MemoryTokens
import ru.garsario.garsario.core.api.SessionEvents
import ru.garsario.garsario.feature.auth.data.AccountEnd
import ru.garsario.garsario.feature.auth.data.AuthApi
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.auth.data.EmailRecoveryApi
import ru.garsario.garsario.feature.auth.data.EmailRecoveryRepository
import ru.garsario.garsario.feature.auth.data.RecoveryChallenge
import ru.garsario.garsario.feature.auth.ui.confirm
import ru.garsario.garsario.feature.auth.ui.request

/** The recovery dialog's steps (request, then confirm) against a loopback server. */
class EmailRecoveryTest {
    private val api = AuthApiServer()
    private val tokens = MemoryTokens()
    /**
     * Parent of every launch the dialog makes: request and confirm wait on its children, and stop
     * cancels it.
     */
    private val job = Job()
    // The dialog's own scope; the repository listens for expiry in another one.
    private val scope = CoroutineScope(Dispatchers.Default + job)
    /**
     * Kept out of job, so the joins wait only for the dialog's own work.
     */
    private val authScope = CoroutineScope(Dispatchers.Default)
    private val auth = AuthRepository(
        api.retrofit(tokens).create(AuthApi::class.java), tokens, SessionEvents(), emptySet(), authScope,
    )
    private val repository = EmailRecoveryRepository(api.retrofit(tokens).create(EmailRecoveryApi::class.java), auth)

    // The dialog's state.
    private val signedOut = AccountEnd(-1, -1)
    private val challenge = mutableStateOf<RecoveryChallenge?>(null)
    private val target = mutableStateOf("")
    private val requestedTarget = mutableStateOf("")
    /**
     * The time fields hold epoch milliseconds, compared with now() by the dialog functions.
     */
    private val resendAt = mutableStateOf(0L)
    private val expiresAt = mutableStateOf(0L)
    private val currentPassword = mutableStateOf("")
    private val code = mutableStateOf("")
    private val newPassword = mutableStateOf("")
    private val repeat = mutableStateOf("")
    private val verifiedEmail = mutableStateOf("")
    private val finished = mutableStateOf(false)
    private val busy = mutableStateOf(false)
    private val retryAt = mutableStateOf(0L)
    private val error = mutableStateOf("")
    private val tick = mutableStateOf(0L)

    @AfterTest fun stop() {
        job.cancel()
        authScope.cancel()
        api.close()
    }

    private fun now() = System.currentTimeMillis()

    /**
     * runBlocking plus joining the children makes the launched network call and its state updates
     * finish before the test reads any holder.
     */
    private fun request(binding: Boolean, owner: AccountEnd = signedOut) = runBlocking {
        request(binding, challenge, target, requestedTarget, now(), resendAt, currentPassword, owner, repository,
            expiresAt, code, scope, busy, retryAt, error, tick)
        job.children.forEach { it.join() }
    }

    private fun confirm(owner: AccountEnd = signedOut) = runBlocking {
        confirm(challenge, now(), expiresAt, code, newPassword, owner, repository, verifiedEmail, repeat, target,
            requestedTarget, finished, scope, busy, retryAt, error, tick)
        job.children.forEach { it.join() }
    }

    /**
     * Answer to a request: challenge c1, valid for 600 seconds, resend allowed after 60.
     */
    private fun challenge() = api.reply("""{"challengeId":"c1","expiresIn":600,"resendAfter":60,"message":"Код отправлен"}""")

    @Test
    fun `a forgotten password is reset with the code sent by e-mail`() {
        // The spaces are trimmed before sending, as the request body shows.
        target.value = " ann "
        challenge()
        request(binding = false)
        assertEquals("c1", challenge.value?.challengeId)
        code.value = "123456"
        newPassword.value = "secret1"
        repeat.value = "secret1"
        api.reply("""{"ok":true}""")

        confirm()

        assertTrue(finished.value)
        assertNull(challenge.value)
        val sent = api.server.takeRequest()
        assertEquals("/api/auth/recovery/password/request", sent.url.encodedPath)
        assertEquals("""{"identifier":"ann"}""", sent.body?.utf8())
        val confirmed = api.server.takeRequest()
        assertEquals("/api/auth/recovery/password/confirm", confirmed.url.encodedPath)
        assertEquals("""{"challengeId":"c1","code":"123456","newPassword":"secret1"}""", confirmed.body?.utf8())
    }

    @Test
    fun `a recovery e-mail is bound to the signed-in account with its current password`() {
        api.reply(authJson("u1", "a1"))
        runBlocking { auth.login("ann", "pw") }
        api.server.takeRequest()
        // captureOwner is read after the log-in, so it is not null here.
        val owner = repository.captureOwner()!!
        target.value = "ann@example.org"
        currentPassword.value = "pw"
        challenge()
        request(binding = true, owner)
        code.value = "42"
        api.reply("""{"ok":true,"email":"ann@example.org"}""")

        confirm(owner)

        assertEquals("ann@example.org", verifiedEmail.value)
        val sent = api.server.takeRequest()
        assertEquals("/api/auth/recovery/email/request", sent.url.encodedPath)
        // The binding request is authorised with the signed-in bearer.
        assertEquals("Bearer a1", sent.headers["Authorization"])
        assertEquals("""{"email":"ann@example.org","currentPassword":"pw"}""", sent.body?.utf8())
        assertEquals("/api/auth/recovery/email/confirm", api.server.takeRequest().url.encodedPath)
    }

    @Test
    fun `confirm sends nothing while the new password is short, unrepeated or the code expired`() {
        target.value = "ann"
        challenge()
        request(binding = false)
        code.value = "1"
        newPassword.value = "12345"
        repeat.value = "12345"
        // Five characters, one short of the minimum.
        confirm()
        assertEquals("Минимум 6 символов", error.value)
        newPassword.value = "123456"
        // Six characters now pass, but repeat still holds the old five.
        confirm()
        assertEquals("Пароли не совпадают", error.value)
        repeat.value = "123456"
        // The code was requested for ann, so a changed target invalidates it.
        target.value = "bob"
        confirm()
        assertEquals("Адрес изменился — запросите новый код", error.value)
        target.value = "ann"
        // One millisecond in the past is enough for the code to count as expired.
        expiresAt.value = now() - 1
        confirm()
        assertEquals("Код истёк — запросите новый", error.value)
        // Every refusal above happened locally; only the first request reached the server.
        assertEquals(1, api.server.requestCount)
    }

    @Test
    fun `a 429 holds further requests for the server's Retry-After`() {
        target.value = "ann"
        // A Retry-After of 30 seconds with a message body.
        api.server.enqueue(mockwebserver3.MockResponse(429, okhttp3.Headers.headersOf("Retry-After", "30"), """{"message":"Слишком часто"}"""))
        request(binding = false)
        assertEquals("Слишком часто", error.value)
        // retryAt comes from the time of the request plus 30 000 ms, while now() here is read
        // later, so the range allows up to a second of delay. For example, a request at t and a
        // check at t+400 give t+29 400..t+30 400, which holds t+30 000.
        assertTrue(retryAt.value in now() + 29_000..now() + 30_000)

        // Within the hold, the second request is refused before sending and shows a wait message
        // instead.
        request(binding = false)

        assertTrue(error.value.startsWith("Повторите через"))
        assertEquals(1, api.server.requestCount)
    }
}
