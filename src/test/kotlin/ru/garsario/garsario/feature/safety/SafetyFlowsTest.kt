/*
 * Exercises the safety view models over ChatsServer with one shared SafetyRepository: the terms
 * gate after log-in, reporting content and blocking its author, the admin report inbox, and
 * deleting the account. ReportedContent lives in memory and starts empty. Each test routes the
 * endpoints it needs and flips a captured status code to move from failure to success. It then
 * waits on view-model flows with a ten-second timeout. View models are kept in a store that
 * close() clears, and the main dispatcher is UnconfinedMain for the length of each test.
 */
package ru.garsario.garsario.feature.safety

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStore
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import ru.garsario.garsario.UnconfinedMain
import ru.garsario.garsario.feature.auth.data.AuthApi
import ru.garsario.garsario.feature.auth.data.AuthStatus
import ru.garsario.garsario.feature.chats.data.ChatsServer
import ru.garsario.garsario.feature.chats.data.ChatsServer.Companion.reply
import ru.garsario.garsario.feature.safety.data.ReportAction
import ru.garsario.garsario.feature.safety.data.ReportReason
import ru.garsario.garsario.feature.safety.data.ReportTarget
import ru.garsario.garsario.feature.safety.data.ReportTargetType
import ru.garsario.garsario.feature.safety.data.ReportedContent
import ru.garsario.garsario.feature.safety.data.SafetyApi
import ru.garsario.garsario.feature.safety.data.SafetyRepository
import ru.garsario.garsario.feature.safety.ui.AdminReportsViewModel
import ru.garsario.garsario.feature.safety.ui.DeleteAccountViewModel
import ru.garsario.garsario.feature.safety.ui.ReportStep
import ru.garsario.garsario.feature.safety.ui.ReportViewModel
import ru.garsario.garsario.feature.safety.ui.TermsGateViewModel

/** The terms gate after log-in, a report with blocking its author, and deleting my account, through their view models. */
@OptIn(ExperimentalCoroutinesApi::class)
class SafetyFlowsTest {
    private val s = ChatsServer()
    private val store = ViewModelStore()
    private val reported = ReportedContent(load = { emptySet() }, save = {})
    private val safety = SafetyRepository(
        s.retrofit.create(SafetyApi::class.java), s.retrofit.create(AuthApi::class.java), s.auth, reported, s.socket, s.scope,
    )

    @BeforeTest fun main() = Dispatchers.setMain(UnconfinedMain)

    @AfterTest fun close() {
        store.clear(); s.close(); Dispatchers.resetMain()
    }

    /**
     * Puts the view model in the store under its own toString, so close() clears it, and returns
     * it for chaining.
     */
    private fun <T : ViewModel> T.kept(): T = also { store.put(it.toString(), it) }

    private fun <T> await(flow: Flow<T>, until: (T) -> Boolean): T = runBlocking { withTimeout(10_000) { flow.first(until) } }

    @Test
    fun `after log-in the gate asks for newer terms and lets through once they are accepted`() = runBlocking {
        // The signed-in user has accepted version 1.
        s.route("GET /users/me") { reply(200, """{"id":"me","login":"me","termsAcceptedVersion":"1"}""") }
        s.signIn()
        // The server's terms version is padded with spaces, and the gate trims it to "2".
        s.route("GET /legal/meta") { reply(200, """{"termsVersion":" 2 ","termsUrl":"https://terms.example/t"}""") }
        // The status code for accepting is read at call time, so changing it later changes the
        // next reply.
        var accepted = 500
        s.route("POST /users/me/accept-terms") { reply(accepted, "{}") }
        val vm = TermsGateViewModel(safety, s.auth, s.scope).kept()
        // Waits until the gate decides that newer terms are required.
        val gate = await(vm.state) { it.required }
        assertEquals("2", gate.version)
        assertEquals("https://terms.example/t", gate.urls.terms)

        vm.accept()
        // A 500 on accept sets an error, but the gate stays required.
        assertTrue(await(vm.state) { it.error != null }.required)
        // The accept request sends the trimmed version.
        assertEquals("""{"version":"2"}""", s.next("/users/me/accept-terms").body?.utf8())
        accepted = 200
        vm.accept()
        await(vm.state) { !it.required }
        // After a successful accept, the signed-in user holds version 2.
        assertEquals("2", s.auth.state.value.user?.termsAcceptedVersion)

        // the same version, however spaced, asks for nothing
        s.route("GET /users/me") { reply(200, """{"id":"me","login":"me","termsAcceptedVersion":"2"}""") }
        val again = TermsGateViewModel(safety, s.auth, s.scope).kept()
        // Waiting for a non-null version makes sure the meta has loaded before required is read.
        assertFalse(await(again.state) { it.version != null }.required)
    }

    @Test
    fun `a report hides the content and offers to block its author, but not me`() = runBlocking {
        s.signIn()
        var reports = 500
        // The status code comes from reports at call time; the message in the body is what a
        // failed report shows.
        s.route("POST /reports") { reply(reports, """{"message":"Сервер занят"}""") }
        s.route("GET /users/me/blocks") { reply(200, "[]") }
        s.route("POST /users/u2/block") { reply(200, "{}") }
        val vm = ReportViewModel(safety, reported, s.auth).kept()
        // A comment by u2 with a blank display name.
        val comment = ReportTarget(ReportTargetType.Comment, "c1", "u2", " ")
        vm.start(comment)
        vm.submit(ReportReason.Abuse, "грубо")
        val failed = await(vm.step) { it is ReportStep.Choosing && it.error != null } as ReportStep.Choosing
        // The server's message is shown after a fixed prefix.
        assertEquals("Не отправилось: Сервер занят", failed.error)
        // A failed report hides nothing.
        assertFalse("comment:c1" in vm.hidden.value)

        reports = 200
        vm.submit(ReportReason.Abuse, "грубо")
        assertTrue((await(vm.step) { it is ReportStep.Done } as ReportStep.Done).offerBlock)
        // A successful report hides the comment under the key "comment:c1".
        assertTrue("comment:c1" in vm.hidden.value)
        vm.block()
        // The first message after block is the confirmation text.
        assertEquals("Пользователь заблокирован(а): сообщения и звонки от него(неё) не придут", await(vm.messages) { true })
        // the notice is sent just before the sheet goes back to idle
        await(vm.step) { it == ReportStep.Idle }
        // The block went out as a POST on the author's block path.
        assertEquals("POST", s.next("/users/u2/block").method)

        // The author of this status is me, so blocking is not offered.
        vm.start(ReportTarget(ReportTargetType.Status, "s9", "me", "Я"))
        vm.submit(ReportReason.Spam, "")
        assertFalse((await(vm.step) { it is ReportStep.Done } as ReportStep.Done).offerBlock)
    }

    @Test
    fun `the admin inbox lists open reports and a resolved one leaves it`() = runBlocking<Unit> {
        s.signIn()
        s.route("GET /admin/reports") {
            reply(200, """{"items":[{"id":"r1","targetType":"user","targetId":"u2","reason":"abuse"},{"id":"r2","targetType":"status","targetId":"s1","reason":"spam"}]}""")
        }
        s.route("POST /admin/reports/r1/resolve") { reply(200, """{"ok":true}""") }
        val vm = AdminReportsViewModel(safety).kept()
        val loaded = await(vm.state) { it.loaded }
        assertEquals(listOf("r1", "r2"), loaded.items.map { it.id })
        // The open-report count follows the number of loaded items.
        assertEquals(2, safety.openReports.value)

        // The route changes before resolving, so the reload that follows sees only r2.
        s.route("GET /admin/reports") { reply(200, """{"items":[{"id":"r2","targetType":"status","targetId":"s1","reason":"spam"}]}""") }
        vm.resolve(loaded.items.first(), ReportAction.BanUser)
        // Resolving with BanUser reports that the author was blocked.
        assertEquals("Автор заблокирован", await(vm.messages) { true })
        assertEquals("""{"action":"ban_user"}""", s.next("/admin/reports/r1/resolve").body?.utf8())
        // Waits until the list has reloaded and busyId has been cleared.
        await(vm.state) { it.items.map { r -> r.id } == listOf("r2") && it.busyId == null }
    }

    @Test
    fun `my account is deleted only after the typed word, and a refusal keeps me signed in`() = runBlocking {
        s.signIn()
        var code = 500
        // A failing code gets an error message, while 200 gets an empty body.
        s.route("DELETE /users/me") { reply(code, if (code == 200) "" else """{"message":"Попробуйте позже"}""") }
        val vm = DeleteAccountViewModel(safety, s.scope).kept()
        // "удали" is not the full word, so nothing starts and deleting stays false.
        vm.delete("удали")
        assertFalse(vm.state.value.deleting)
        // The right word with a 500 shows the server's message, and the user stays authenticated.
        vm.delete("удалить")
        assertEquals("Попробуйте позже", await(vm.state) { it.error != null }.error)
        assertEquals(AuthStatus.Authenticated, s.auth.state.value.status)

        code = 200
        // The word in capitals is accepted too, and success signs the user out.
        vm.delete("УДАЛИТЬ")
        await(s.auth.state) { it.status == AuthStatus.Unauthenticated }
        assertTrue(vm.state.value.deleting)
        // Signing out after deletion also clears the stored access token.
        assertEquals(null, s.tokens.accessToken())
    }
}
