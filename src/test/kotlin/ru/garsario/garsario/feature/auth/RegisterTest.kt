/*
 * Runs registration through AuthViewModel against a loopback server. A 409 refusal must surface
 * its message once and clear after being marked shown, and a successful reply must sign the user
 * in and store the tokens. The view model's and the repository's states are awaited with first
 * under a ten-second timeout, because the work runs on Dispatchers.Default and the unconfined main
 * dispatcher, not on test time. The request body is then parsed with the program's JSON instance
 * to check the phone and terms fields.
 */
package ru.garsario.garsario.feature.auth

import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import ru.garsario.garsario.UnconfinedMain
import ru.garsario.garsario.core.api.MemoryTokens
import ru.garsario.garsario.core.api.SessionEvents
import ru.garsario.garsario.core.api.xionJson
import ru.garsario.garsario.feature.auth.data.AuthApi
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.auth.data.AuthStatus
import ru.garsario.garsario.feature.auth.data.EmailRecoveryApi
import ru.garsario.garsario.feature.auth.data.EmailRecoveryRepository
import ru.garsario.garsario.feature.auth.ui.AuthViewModel
import ru.garsario.garsario.feature.auth.ui.RegisterFields
import ru.garsario.garsario.feature.auth.ui.RuPhoneMask
import ru.garsario.garsario.feature.auth.ui.toForm
import ru.garsario.garsario.feature.settings.data.AppSettingsRepository
import ru.garsario.garsario.feature.settings.data.SettingsApi

/** Registration as RegisterScreen submits it: the form through AuthViewModel to POST auth/register. */
class RegisterTest {
    private val api = AuthApiServer()
    /**
     * Shared by the auth and settings repositories, and cancelled after each test.
     */
    private val scope = CoroutineScope(Dispatchers.Default)
    private val tokens = MemoryTokens()
    private val auth = AuthRepository(api.retrofit(tokens).create(AuthApi::class.java), tokens, SessionEvents(), emptySet(), scope)
    private val vm by lazy {
        AuthViewModel(
            auth, AppSettingsRepository(api.retrofit(tokens).create(SettingsApi::class.java), scope),
            EmailRecoveryRepository(api.retrofit(tokens).create(EmailRecoveryApi::class.java), auth),
        )
    }
    private val fields = RegisterFields(phone = "8 (916) 123-45-67", lastName = "Lee", firstName = "Ann", password = "secret1")

    /**
     * The view model's main-dispatcher work runs unconfined on the calling thread.
     */
    @BeforeTest fun main() = Dispatchers.setMain(UnconfinedMain)

    @AfterTest fun stop() {
        scope.cancel()
        api.close()
        Dispatchers.resetMain()
    }

    @Test
    fun `a registration signs the new user in, and a refusal shows the server's message once`() = runBlocking {
        api.reply("""{"message":"Номер уже зарегистрирован"}""", code = 409)
        vm.register(fields.toForm(RuPhoneMask::toE164, acceptTerms = true))
        // Waits until loading has ended with a failure, skipping the state where the request is
        // still running.
        val failure = withTimeout(10_000) { vm.register.first { !it.loading && it.failure != null } }.failure!!
        assertEquals("Номер уже зарегистрирован", failure.message)
        // Marking the failure shown clears it, so the message is not shown again.
        vm.registerFailureShown()
        assertEquals(null, vm.register.value.failure)

        api.reply(authJson("u9", "a9"))
        // A second attempt with the same form, now answered with tokens.
        vm.register(fields.toForm(RuPhoneMask::toE164, acceptTerms = true))
        withTimeout(10_000) { auth.state.first { it.status == AuthStatus.Authenticated } }
        assertEquals(null, vm.register.value.failure)
        assertEquals("a9", tokens.accessToken())
        // Skips the refused first request.
        api.server.takeRequest()
        val sent = api.server.takeRequest()
        assertEquals("/api/auth/register", sent.url.encodedPath)
        val body = xionJson.parseToJsonElement(sent.body!!.utf8()).jsonObject
        assertEquals("+79161234567", body["phone"]!!.jsonPrimitive.content)
        // The boolean goes out as JSON true; content gives its text form.
        assertEquals("true", body["acceptTerms"]!!.jsonPrimitive.content)
    }
}
