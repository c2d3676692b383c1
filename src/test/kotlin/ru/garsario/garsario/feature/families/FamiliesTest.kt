/*
 * Exercises the families screens against a loopback MockWebServer. Each test routes canned
 * replies, builds a fresh FamiliesRepository over them, drives a view model, and checks both its
 * state and the requests the server took. The repository's socket service wraps a plain
 * OkHttpClient and is never connected, so only HTTP traffic is involved. Main runs on
 * UnconfinedMain during each test, and the shared IO scope is cancelled and joined before Main is
 * reset, so no view model is still collecting by then.
 */
package ru.garsario.garsario.feature.families

import androidx.lifecycle.SavedStateHandle
import java.awt.image.BufferedImage
import java.io.File
import java.net.InetAddress
import javax.imageio.ImageIO
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import mockwebserver3.MockWebServer
import okhttp3.OkHttpClient
import ru.garsario.garsario.UnconfinedMain
import ru.garsario.garsario.core.api.MemoryTokens
import ru.garsario.garsario.core.api.SessionEvents
import ru.garsario.garsario.core.realtime.SocketService
import ru.garsario.garsario.feature.auth.data.AuthModule
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.body
import ru.garsario.garsario.feature.families.data.FamiliesModule
import ru.garsario.garsario.feature.families.data.Family
import ru.garsario.garsario.feature.families.data.FamiliesRepository
import ru.garsario.garsario.feature.families.ui.CreateFamilyViewModel
import ru.garsario.garsario.feature.families.ui.CrestImagePreparer
import ru.garsario.garsario.feature.families.ui.FamiliesHubViewModel
import ru.garsario.garsario.feature.families.ui.FamilyModerationViewModel
import ru.garsario.garsario.feature.families.ui.FindFamilyViewModel
import ru.garsario.garsario.feature.families.ui.JoinState
import ru.garsario.garsario.feature.families.ui.LoadState
import ru.garsario.garsario.feature.line
import ru.garsario.garsario.feature.retrofit
import ru.garsario.garsario.feature.route
import ru.garsario.garsario.feature.taken
import ru.garsario.garsario.feature.tree.formal.data.FormalTreeModule
import ru.garsario.garsario.feature.tree.formal.data.FormalTreeRepository

/** Families against a loopback server through FamiliesRepository and the families view models. */
class FamiliesTest {
    private val server = MockWebServer()
    /**
     * Repositories built in these tests run in this scope, and stop cancels it as a whole.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @BeforeTest fun start() {
        server.start(InetAddress.getLoopbackAddress(), 0)
        Dispatchers.setMain(UnconfinedMain)
    }

    // The sources stop before Main is reset: a view model still collecting them would touch Main meanwhile.
    @AfterTest fun stop() {
        runBlocking { scope.coroutineContext.job.cancelAndJoin() }
        server.close()
        Dispatchers.resetMain()
    }

    /**
     * A new repository per call, so two view models in one test do not share a cache.
     */
    private fun families() = FamiliesRepository(FamiliesModule.provideFamiliesApi(server.retrofit()), SocketService(OkHttpClient()), scope)

    /**
     * The same family object is reused inside the membership and search replies;
     * _count.memberships carries its member count.
     */
    private val ivanovy = """{"id":"f1","name":"Ивановы","slug":"ivanovy","_count":{"memberships":4}}"""

    @Test
    fun `the hub shows my memberships, pending ones too, and an error only while it has none`() = runBlocking<Unit> {
        // An approved moderator membership and a pending one with no role.
        server.route("GET /api/families/mine" to """[{"id":"m1","role":"moderator","status":"approved","family":$ivanovy},
            {"id":"m2","status":"pending","family":{"id":"f2","name":"Петровы"}}]""")
        val hub = FamiliesHubViewModel(families())
        val mine = withTimeout(5_000) { hub.state.first { it.memberships != null } }.memberships!!
        // Only the approved membership can be opened, and only the pending one is marked pending.
        assertEquals(listOf(true to false, false to true), mine.map { it.canOpen to it.isPending })

        server.route("GET /api/families/mine" to """500 {"message":"Нет связи с базой"}""")
        // A second hub, built after the route turns to 500, has no memberships, so its state
        // carries the server's message.
        assertEquals("Нет связи с базой", withTimeout(5_000) { FamiliesHubViewModel(families()).state.first { it.error != null } }.error)
    }

    @Test
    fun `find checks the query length, and a join request marks the row sent`() = runBlocking<Unit> {
        // The search path holds the query percent-encoded as UTF-8.
        server.route(
            "GET /api/families/mine" to "[]",
            "GET /api/families/search?q=%D0%98%D0%B2" to "[$ivanovy]",
            "POST /api/families/f1/join" to "{}",
        )
        val vm = FindFamilyViewModel(families())
        // One letter after trimming is too short, so the state flags it and no search goes out.
        vm.search(" И ")
        withTimeout(5_000) { vm.state.first { it.tooShort } }
        vm.search("Ив")
        val searched = withTimeout(5_000) { vm.state.first { it.searched } }
        val found = searched.results.single()
        assertEquals(JoinState.CanJoin, searched.joinStates["f1"])
        // Joining with a null message still sends the message key, with a null value.
        vm.join(found, null)
        withTimeout(5_000) { vm.state.first { it.joinStates["f1"] == JoinState.Sent && it.sendingId == null } }
        assertEquals("""{"message":null}""", server.taken().body("POST /api/families/f1/join"))
        // An approved membership wins over a request sent from this screen, giving Member.
        assertEquals(JoinState.Member, FindFamilyViewModel.joinStateOf(sentHere = true, membershipStatus = "approved"))
    }

    @Test
    fun `a new family is created under the trimmed name and gets its crest as an upload`() = runBlocking<Unit> {
        server.route(
            "POST /api/families" to """{"id":"f1","name":"Ивановы","status":"pending"}""",
            "GET /api/families/mine" to "[]",
            "POST /api/families/f1/avatar" to "{}",
        )
        val repo = families()
        val auth = AuthRepository(AuthModule.provideAuthApi(server.retrofit()), MemoryTokens(), SessionEvents(), emptySet(), scope)
        val vm = CreateFamilyViewModel(repo, auth)
        // The name is padded and the second argument is empty; the body checked below holds only
        // the trimmed name.
        vm.create("  Ивановы ", "")
        // outcomes emits one result per create.
        val created = withTimeout(5_000) { vm.outcomes.first() }
        // The family waits for an administrator, so the notice says others find it after approval.
        assertEquals(CreateFamilyViewModel.Outcome.Created(CreateFamilyViewModel.createdNotice(Family("f1", "Ивановы", "", status = "pending"))), created)

        val photo = File.createTempFile("crest", ".png").apply { deleteOnExit() }
        // A 1600 by 800 image; prepare scales it to 1200 by 600, keeping the 2:1 ratio.
        ImageIO.write(BufferedImage(1600, 800, BufferedImage.TYPE_INT_RGB), "png", photo)
        val prepared = CrestImagePreparer(Dispatchers.IO).prepare(photo)
        assertEquals(1200 to 600, ImageIO.read(prepared).let { it.width to it.height })
        repo.uploadAvatar("f1", prepared)
        val sent = server.taken()
        assertEquals("""{"name":"Ивановы"}""", sent.body("POST /api/families"))
        val upload = sent.first { it.line() == "POST /api/families/f1/avatar" }
        // The crest goes out as multipart form data, and its part names the prepared file and the
        // media type that imageMediaType derives from the file name.
        assertTrue(upload.headers["Content-Type"]!!.startsWith("multipart/form-data"))
        val part = upload.body!!.utf8()
        // On failure the message shows the first 300 characters of the part.
        assertTrue("filename=\"${prepared.name}\"" in part && FamiliesRepository.imageMediaType(prepared.name) in part, part.take(300))
    }

    @Test
    fun `moderation decides join and tree requests and reloads its lists`() = runBlocking<Unit> {
        // One pending join request and one pending tree request, with endpoints to approve the
        // first and reject the second.
        server.route(
            "GET /api/families/f1/requests" to """[{"id":"m7","message":"Я внук","user":{"firstName":"Олег","lastName":"Иванов"}}]""",
            "GET /api/families/f1/tree/requests/pending" to """[{"id":"t3","kind":"add_person","payload":{"firstName":"Ян"},"familyId":"f1"}]""",
            "POST /api/families/memberships/m7/approve" to "{}",
            "POST /api/tree/requests/t3/reject" to "{}",
        )
        val tree = FormalTreeRepository(FormalTreeModule.provideFormalTreeApi(server.retrofit()), SocketService(OkHttpClient()), scope)
        // The family id and name come in through SavedStateHandle, the same way navigation
        // arguments do.
        val vm = FamilyModerationViewModel(SavedStateHandle(mapOf("familyId" to "f1", "familyName" to "Ивановы")), families(), tree)
        // The two lists load separately, so the wait lasts until both are Ready.
        val ready = withTimeout(5_000) { vm.state.first { it.joins is LoadState.Ready && it.treeRequests is LoadState.Ready } }
        val join = (ready.joins as LoadState.Ready).value.single()
        // The applicant's name is the user's first and last names joined with a space.
        assertEquals("Олег Иванов", join.applicantName)
        // Both decisions are started back to back, and busy empties only when both have finished.
        vm.decideJoin(join, approve = true)
        vm.decideTree((ready.treeRequests as LoadState.Ready).value.single(), approve = false)
        withTimeout(5_000) { vm.state.first { it.busy.isEmpty() } }
        // each list reloads as its own job, which may still run once the decisions are over
        val lines = mutableListOf<String>()
        // Requests are drained until the join list has been fetched twice: once on start and once
        // after the approval.
        withTimeout(5_000) { while (lines.count { it == "GET /api/families/f1/requests" } < 2) lines += server.taken().map { it.line() } }
        assertTrue("POST /api/families/memberships/m7/approve" in lines && "POST /api/tree/requests/t3/reject" in lines, "$lines")
        // Exactly two fetches means the approval reloaded the join list once and no more.
        assertEquals(2, lines.count { it == "GET /api/families/f1/requests" })
    }
}
