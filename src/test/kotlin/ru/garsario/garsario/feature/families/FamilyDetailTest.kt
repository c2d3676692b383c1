/*
 * Runs FamilyDetailViewModel against a ChatsServer, which supplies the retrofit, socket, scope,
 * disk, tokens, auth and chat repository that the view model and FamiliesRepository share. Each
 * test routes replies by path without the /api prefix, signs in, and builds the detail for a
 * family id passed through SavedStateHandle. Some handlers read an atomic flag or counter, so a
 * later fetch of the same path can answer differently. Received requests are read back by draining
 * the s.requests queue with poll. Main runs on UnconfinedMain, and the server's scope is cancelled
 * and joined before Main is reset.
 */
package ru.garsario.garsario.feature.families

import androidx.lifecycle.SavedStateHandle
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import ru.garsario.garsario.UnconfinedMain
import ru.garsario.garsario.app.nav.ChatRoute
import ru.garsario.garsario.feature.chats.data.ChatsServer
import ru.garsario.garsario.feature.chats.data.ChatsServer.Companion.reply
import ru.garsario.garsario.feature.families.data.FamiliesModule
import ru.garsario.garsario.feature.families.data.FamiliesRepository
import ru.garsario.garsario.feature.families.ui.CrestImagePreparer
import ru.garsario.garsario.feature.families.ui.FamilyDetailViewModel
import ru.garsario.garsario.feature.families.ui.LoadState
import ru.garsario.garsario.feature.families.ui.familyChatRoute

/** The family detail as the app graph builds it, with the chat list beside it, against a loopback server. */
class FamilyDetailTest {
    /**
     * A new server per test instance; close cancels its scope and shuts it down.
     */
    private val s = ChatsServer()

    @BeforeTest fun main() = Dispatchers.setMain(UnconfinedMain)

    // The sources stop before Main is reset: a view model still collecting them would touch Main meanwhile.
    @AfterTest fun close() {
        runBlocking { s.scope.coroutineContext.job.cancelAndJoin() }
        s.close()
        Dispatchers.resetMain()
    }

    /**
     * Built once per test with the server's disk and tokens, so a family fetched by one view model
     * is saved for the next one in the same test.
     */
    private val families = FamiliesRepository(FamiliesModule.provideFamiliesApi(s.retrofit), s.socket, s.scope, s.disk, s.tokens)

    private fun detail(id: String) =
        FamilyDetailViewModel(SavedStateHandle(mapOf("familyId" to id)), families, s.chats, s.auth, CrestImagePreparer(Dispatchers.IO))

    /**
     * A family with 4 members and 12 persons, and the given myMembership JSON, null when there is
     * none.
     */
    private fun family(membership: String) =
        """{"id":"f1","name":"Ивановы","_count":{"memberships":4,"persons":12},"myMembership":$membership}"""

    @Test
    fun `the detail shows the family and the family chat, and a join request turns into a pending one`() = runBlocking<Unit> {
        // The join handler sets this flag, so every later GET of the family reports a pending
        // membership.
        val joined = AtomicBoolean(false)
        s.route("GET /families/f1") { reply(200, family(if (joined.get()) """{"status":"pending"}""" else "null")) }
        s.route("POST /families/f1/join") { joined.set(true); reply(200, "{}") }
        s.route("GET /families/mine") { reply(200, "[]") }
        // Two chats belong to f1, and only the one of type family is the family chat.
        s.route("GET /chats") { reply(200, """[{"id":"c2","type":"group","title":"Другие","familyId":"f1"},{"id":"fc1","type":"family","title":"Чат","familyId":"f1"}]""") }
        s.signIn()
        val vm = detail("f1")
        val shown = withTimeout(10_000) { vm.state.first { it.detail is LoadState.Ready && it.familyChat != null } }
        val d = (shown.detail as LoadState.Ready).value
        // With no membership the family can be joined.
        assertEquals(Triple(4, 12, true), Triple(d.family.membersCount, d.personsCount, d.canJoin))
        // familyChatRoute titles the route with the family's name, not the chat's title.
        assertEquals(ChatRoute(chatId = "fc1", title = "Ивановы", type = "family", familyId = "f1"), familyChatRoute(shown.familyChat!!, d))

        val done = CompletableDeferred<Unit>()
        // join shows the sent notice, runs the callback, and reloads the detail, which now comes
        // back pending.
        vm.join("Я внук") { done.complete(Unit) }
        assertEquals("Заявка отправлена, ожидайте подтверждения модератора", withTimeout(10_000) { vm.messages.first() })
        withTimeout(10_000) { done.await() }
        withTimeout(10_000) { vm.state.first { (it.detail as? LoadState.Ready)?.value?.isJoinPending == true } }
        // Polling drains the queue up to the join request, and the requests before it are thrown
        // away.
        val join = generateSequence { s.requests.poll() }.first { it.url.encodedPath == "/api/families/f1/join" }
        assertEquals("""{"message":"Я внук"}""", join.body!!.utf8())
    }

    @Test
    fun `a refused load shows the server's reason, unless a saved copy of the family is there to show`() = runBlocking<Unit> {
        s.route("GET /families/f1") { reply(200, family("""{"role":"moderator","status":"approved"}""")) }
        s.route("GET /families/f2") { reply(403, """{"message":"Семья скрыта"}""") }
        s.signIn()
        // A 403 becomes Failed carrying the server's message.
        assertEquals(LoadState.Failed("Семья скрыта"), withTimeout(10_000) { detail("f2").state.first { it.detail is LoadState.Failed } }.detail)

        // Loading f1 once with a moderator membership saves a copy that the next view model finds.
        withTimeout(10_000) { detail("f1").state.first { it.detail is LoadState.Ready } }
        s.route("GET /families/f1") { reply(500, """{"message":"Нет связи с базой"}""") }
        // The saved copy is painted first, and the failed fetch after it leaves it in place.
        val vm = detail("f1")
        assertTrue((withTimeout(10_000) { vm.state.first { it.detail is LoadState.Ready } }.detail as LoadState.Ready).value.isModerator)
        // For a second and a half the state never leaves Ready, so the 500 did not replace the
        // saved copy.
        assertNull(withTimeoutOrNull(1_500) { vm.state.first { it.detail !is LoadState.Ready } })
    }

    @Test
    fun `a change of this family pushed over the socket reloads the detail and the memberships, another family's does not`() = runBlocking<Unit> {
        val renamed = AtomicBoolean(false)
        // The reported name switches once renamed is set.
        s.route("GET /families/f1") { reply(200, family("null").replace("Ивановы", if (renamed.get()) "Ивановы-Петровы" else "Ивановы")) }
        s.route("GET /families/mine") { reply(200, "[]") }
        s.signIn()
        // The socket must be connected before the pushes, or they would not reach the repository.
        s.connectSocket()
        val vm = detail("f1")
        withTimeout(10_000) { vm.state.first { it.detail is LoadState.Ready } }
        // A push for f2 comes first; the count of f1 fetches at the end shows it did not reload
        // this detail.
        s.push("family:updated", """{"familyId":"f2"}""")
        withTimeout(10_000) { families.mine.first { it != null } }
        renamed.set(true)
        s.push("family:updated", """{"familyId":"f1"}""")
        withTimeout(10_000) { vm.state.first { (it.detail as? LoadState.Ready)?.value?.name == "Ивановы-Петровы" } }
        val lines = generateSequence { s.requests.poll() }.map { it.url.encodedPath }.toList()
        // Two fetches: the first load and the reload after the f1 push.
        assertEquals(2, lines.count { it == "/api/families/f1" }, "$lines")
    }

    @Test
    fun `a moderator's new crest goes up and the family reloads with it, a refused one says why`() = runBlocking<Unit> {
        val uploads = java.util.concurrent.atomic.AtomicInteger()
        val moderator = """{"role":"moderator","status":"approved"}"""
        // Once an upload has been counted, the family reply carries an avatarUrl.
        s.route("GET /families/f1") { reply(200, if (uploads.get() == 0) family(moderator) else family(moderator).replace("\"name\"", "\"avatarUrl\":\"/crest.png\",\"name\"")) }
        s.route("GET /families/mine") { reply(200, "[]") }
        // The first upload succeeds, and every later one is refused with 413 and a message.
        s.route("POST /families/f1/avatar") { if (uploads.incrementAndGet() == 1) reply(200, "{}") else reply(413, """{"message":"Файл слишком большой"}""") }
        s.signIn()
        val vm = detail("f1")
        // A moderator may edit the crest even without the admin flag.
        assertTrue((withTimeout(10_000) { vm.state.first { it.detail is LoadState.Ready } }.detail as LoadState.Ready).value.canEditCrest(isAdmin = false))
        val photo = java.io.File.createTempFile("crest", ".png").apply { deleteOnExit() }
        javax.imageio.ImageIO.write(java.awt.image.BufferedImage(300, 300, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", photo)
        vm.uploadCrest(photo)
        assertEquals("Герб семьи обновлён", withTimeout(10_000) { vm.messages.first() })
        // After success, uploadingCrest clears and the reloaded family shows the new avatarUrl.
        withTimeout(10_000) { vm.state.first { !it.uploadingCrest && (it.detail as? LoadState.Ready)?.value?.family?.avatarUrl == "/crest.png" } }
        vm.uploadCrest(photo)
        assertEquals("Файл слишком большой", withTimeout(10_000) { vm.messages.first() })
        // Both uploads reached the server; the refusal came from the server, not from the view
        // model.
        assertEquals(2, uploads.get())
    }
}
