/*
 * Tests the living tree, the relatives editor and the family settings against a stub server whose
 * profile settings are held in one AtomicReference. GET users/me returns them inside the user
 * object. PATCH users/me/settings replaces them unless a refusal message is set, so each test
 * reads back what was saved through stored() and storedTree(). The tests cover loading and saving
 * the kin tree, rollback on a refused save, linking an account and opening a direct chat, the
 * sheet dropping a stale pick, deletion, family prefs and background upload, fling limits, and
 * KinGraph's centring and dragging.
 */
package ru.garsario.garsario.feature.tree

import androidx.compose.runtime.BroadcastFrameClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Velocity
import androidx.lifecycle.SavedStateHandle
import java.awt.image.BufferedImage
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import javax.imageio.ImageIO
import kotlin.coroutines.ContinuationInterceptor
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.yield
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import mockwebserver3.RecordedRequest
import ru.garsario.garsario.UnconfinedMain
import ru.garsario.garsario.feature.chats.data.ChatsServer
import ru.garsario.garsario.feature.chats.data.ChatsServer.Companion.reply
import ru.garsario.garsario.feature.tree.family.FamilyPrefs
import ru.garsario.garsario.feature.tree.family.KinDraft
import ru.garsario.garsario.feature.tree.family.KinGender
import ru.garsario.garsario.feature.tree.family.KinLayout
import ru.garsario.garsario.feature.tree.family.KinSettings
import ru.garsario.garsario.feature.tree.family.KinTree
import ru.garsario.garsario.feature.tree.family.TreeViewportMath
import ru.garsario.garsario.feature.tree.family.data.KinRepository
import ru.garsario.garsario.feature.tree.ui.FamilySettingsViewModel
import ru.garsario.garsario.feature.tree.ui.KinGraph
import ru.garsario.garsario.feature.tree.ui.KinSheet
import ru.garsario.garsario.feature.tree.ui.KinSheetRequest
import ru.garsario.garsario.feature.tree.ui.LivingTreeViewModel
import ru.garsario.garsario.feature.tree.ui.RelativesTreeViewModel
import ru.garsario.garsario.feature.tree.ui.TreeViewState
import ru.garsario.garsario.feature.tree.ui.animateFling
import ru.garsario.garsario.feature.users.data.UsersApi
import ru.garsario.garsario.feature.users.data.UsersRepository

/**
 * The living tree and the family settings as the app graph builds them: the tree and the family
 * prefs live in the profile settings, read with GET users/me and written with PATCH users/me/settings.
 */
class LivingTreeTest {
    /**
     * The stub server whose routes and recorded requests every test here uses.
     */
    private val s = ChatsServer()

    /** The profile settings the server holds; a PATCH stores them unless [refuse] is set. */
    private val settings = AtomicReference(
        """{"relativesTree":{"egoId":"ego","persons":[{"id":"ego","gender":"male","fatherId":"p1"},
        {"id":"p1","firstName":"Отец","gender":"male"}]}}""",
    )
    /**
     * When set, the next PATCH is answered with 500 and this text as its message, and the stored
     * settings stay unchanged.
     */
    private var refuse: String? = null

    /**
     * Reads the settings at call time, so GET users/me returns whatever the last accepted PATCH
     * stored.
     */
    private fun me() = """{"id":"me","login":"me","firstName":"Я","settings":${settings.get()}}"""

    /**
     * Main is replaced before the routes are set and before signIn, so view models created in the
     * tests can use Main.
     */
    @BeforeTest fun start() = runBlocking<Unit> {
        Dispatchers.setMain(UnconfinedMain)
        s.route("GET /users/me") { reply(200, me()) }
        s.route("PATCH /users/me/settings") { r ->
            refuse?.let { return@route reply(500, """{"message":"$it"}""") }
            // Only the settings member of the PATCH body is kept, and the reply carries the
            // updated profile.
            settings.set(Json.parseToJsonElement(r.body!!.utf8()).jsonObject.getValue("settings").toString())
            reply(200, me())
        }
        s.signIn()
    }

    // The sources stop before Main is reset: a view model still collecting them would touch Main meanwhile.
    @AfterTest fun close() {
        // The shared scope's job is cancelled and awaited, then the server is closed, then Main is
        // restored.
        runBlocking { s.scope.coroutineContext.job.cancelAndJoin() }
        s.close()
        Dispatchers.resetMain()
    }

    /**
     * One repository per test instance, built on the stub server's auth, Retrofit, API, chats and
     * scope.
     */
    private val repo = KinRepository(s.auth, UsersRepository(s.retrofit.create(UsersApi::class.java), s.auth, s.disk), s.api, s.chats, s.scope)

    private fun stored(): JsonObject = Json.parseToJsonElement(settings.get()).jsonObject

    /**
     * Parses the tree stored under KinTree.SETTINGS_KEY; getValue throws if that key is absent.
     */
    private fun storedTree() = KinTree.fromJson(stored().getValue(KinTree.SETTINGS_KEY).jsonObject)

    /**
     * A KinDraft in which only the first name and the gender vary; all other arguments are fixed.
     */
    private fun draft(firstName: String, gender: String) =
        KinDraft("", firstName, "", "", "", gender, null, false, null, true, null)

    /**
     * Waits up to ten seconds until the editor is no longer busy.
     */
    private suspend fun RelativesTreeViewModel.settled() = withTimeout(10_000) { busy.first { !it } }

    /**
     * Takes recorded requests in order until one has the given path. The requests before it are
     * consumed, and if no request matches, first throws.
     */
    private fun sent(path: String): RecordedRequest = generateSequence { s.requests.poll() }.first { it.url.encodedPath == path }

    @Test
    fun `the kin graph loads from the profile, an added relative is saved there, and a refused save rolls back with the reason`() = runBlocking<Unit> {
        val living = LivingTreeViewModel(repo)
        val tree = withTimeout(10_000) { living.tree.first { it != null } }!!
        // The ego person has no first name in the stored tree, yet the tree is expected to show
        // the profile's name "Я".
        assertEquals("Я", tree.ego.firstName)
        assertTrue("p1" in KinLayout.compute(tree).topLeft)

        val vm = RelativesTreeViewModel(repo)
        // The name is given with spaces and no gender. It is expected to be stored trimmed, with
        // FEMALE taken from the mother relation.
        vm.add(KinTree.EGO_ID, "mother", draft(" Мать ", KinGender.UNSPECIFIED))
        vm.settled()
        val mother = storedTree().ego.motherId!!
        assertEquals("Мать" to KinGender.FEMALE, storedTree()[mother]!!.let { it.firstName to it.gender })
        withTimeout(10_000) { vm.tree.first { it?.ego?.motherId == mother } }

        // From here on every PATCH fails; the editor is expected to report the reason with a
        // prefix and restore the tree without the spouse.
        refuse = "Сервер занят"
        vm.add(KinTree.EGO_ID, "spouse", draft("Жена", KinGender.FEMALE))
        assertEquals("Не удалось сохранить: Сервер занят", withTimeout(10_000) { vm.messages.first() })
        vm.settled()
        assertNull(withTimeout(10_000) { vm.tree.first { it?.ego?.spouseId == null } }!!.ego.spouseId)
    }

    @Test
    fun `the person sheet links a found account, and the tree opens a direct chat with that relative`() = runBlocking<Unit> {
        // The search result without an id is expected to be dropped, so only Иван is found.
        s.route("GET /users/search") { reply(200, """[{"login":"noid"},{"id":"u3","login":"ivan","firstName":"Иван","avatarUrl":"/u/i.jpg"}]""") }
        s.route("POST /chats/direct") { reply(200, """{"id":"d7","type":"direct"}""") }
        val vm = RelativesTreeViewModel(repo)
        val found = vm.search("Иван").single()
        val father = withTimeout(10_000) { vm.tree.first { it != null } }!!["p1"]!!
        // Saving with a picked account should store the account's id and avatar on p1 as well as
        // the new name.
        vm.edit("p1", KinDraft.of(father).copy(firstName = "Иван", picked = found))
        vm.settled()
        val linked = storedTree()["p1"]!!
        assertEquals(Triple("Иван", "u3", "/u/i.jpg"), Triple(linked.firstName, linked.matchedUserId, linked.avatarUrl))

        // The direct chat is opened by posting the linked user id, and the returned chat id is
        // expected back.
        assertEquals("d7", LivingTreeViewModel(repo).directChatWith(linked.matchedUserId!!))
        assertEquals("""{"userId":"u3"}""", sent("/api/chats/direct").body!!.utf8())
    }

    @Test
    fun `the sheet drops a picked account once a new name no longer finds it, so the person is saved unlinked`() = runBlocking<Unit> {
        // Only the exact query "Иванова Анна" finds an account; every other query returns an empty
        // list.
        s.route("GET /users/search") { r ->
            reply(200, if (r.url.queryParameter("q") == "Иванова Анна") """[{"id":"u3","login":"anna","lastName":"Иванова","firstName":"Анна"}]""" else "[]")
        }
        val vm = RelativesTreeViewModel(repo)
        val tree = withTimeout(10_000) { vm.tree.first { it != null } }!!
        val scene = ImageComposeScene(800, 1600) {
            // The sheet adds a mother to ego, with MALE as the initial gender; saving goes through
            // vm.add.
            KinSheet(KinSheetRequest.Add(KinTree.EGO_ID, listOf("mother"), KinGender.MALE), tree, vm::search, { r, d -> vm.add(KinTree.EGO_ID, r, d) }, {})
        }
        fun node(text: String) = scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(mergingEnabled = true) }
            .firstOrNull { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }
        suspend fun until(done: () -> Boolean) = withTimeout(10_000) { while (!done()) { scene.render(); delay(50) } }
        // Types into a field by calling its SetText semantics action directly.
        fun type(field: String, text: String) { node(field)!!.config[SemanticsActions.SetText].action!!(AnnotatedString(text)) }
        until { node("Фамилия") != null }
        type("Фамилия", "Иванова")
        type("Имя", "Анна")
        // After both names are typed, the found account appears as a suggestion, and clicking it
        // picks it.
        until { node("Анна Иванова") != null }
        node("Анна Иванова")!!.config[SemanticsActions.OnClick].action!!()
        // Changing the first name should clear the suggestion, so the person is saved with no
        // matchedUserId.
        type("Имя", "Мария")
        until { node("Анна Иванова") == null }
        node("Сохранить")!!.config[SemanticsActions.OnClick].action!!()
        until { storedTree().ego.motherId != null }
        assertEquals("Мария" to null, storedTree()[storedTree().ego.motherId!!]!!.let { it.firstName to it.matchedUserId })
        scene.close()
    }

    @Test
    fun `deleting takes a relative out and closes the editor, while ego stays and leaves the editor open`() = runBlocking<Unit> {
        val vm = RelativesTreeViewModel(repo)
        withTimeout(10_000) { vm.tree.first { it != null } }
        // Deleting ego is expected to change nothing: no closed event within 300 ms and no PATCH
        // sent.
        vm.delete(KinTree.EGO_ID)
        vm.settled()
        assertNull(withTimeoutOrNull(300) { vm.closed.first() })
        assertTrue(s.requests.none { it.method == "PATCH" })
        // Deleting p1 should emit closed and remove p1 from the stored tree.
        vm.delete("p1")
        withTimeout(10_000) { vm.closed.first() }
        assertNull(storedTree()["p1"])
        // The editor keeps showing its snapshot until it closes; the living tree goes on without him.
        assertEquals("p1", vm.tree.value!!.ego.fatherId)
        // A new LivingTreeViewModel reads the saved profile, where p1 is gone.
        withTimeout(10_000) { LivingTreeViewModel(repo).tree.first { it != null && it["p1"] == null } }
    }

    @Test
    fun `family settings keep the family's prefs in the profile, and a picked background is made smaller, uploaded and set`() = runBlocking<Unit> {
        s.route("POST /chats/upload") { reply(200, """{"url":"/uploads/bg.jpg"}""") }
        // The screen's work runs on this test's thread between its steps, one at a time as on the UI thread;
        // run elsewhere, its check of the saved prefs could drop a drag made meanwhile.
        Dispatchers.setMain(coroutineContext[ContinuationInterceptor] as CoroutineDispatcher)
        val vm = FamilySettingsViewModel(SavedStateHandle(mapOf("familyId" to "f1", "familyName" to "Ивановы")), repo)
        suspend fun settled() = withTimeout(10_000) { vm.busy.first { !it } }
        // The visibility setting is saved and is read back from the stored prefs below.
        vm.setVisibility(3)
        settled()
        // A drag changes the prefs in memory to 0.6 while the stored value stays 0.3.
        // commitLighten then saves the value.
        vm.dragLighten(0.6)
        withTimeout(10_000) { vm.prefs.first { it.bgLighten == 0.6 } }
        assertEquals(3, KinSettings.readFamilyPrefs(stored(), "f1").visibilityKolen)
        assertEquals(0.3, KinSettings.readFamilyPrefs(stored(), "f1").bgLighten)
        vm.commitLighten()
        settled()

        val photo = File.createTempFile("tree-bg", ".png").apply { deleteOnExit() }
        // A 2000×1000 picture is expected to be uploaded at 1600×800, with the same 2:1 ratio.
        ImageIO.write(BufferedImage(2000, 1000, BufferedImage.TYPE_INT_RGB), "png", photo)
        vm.pickBackground(photo)
        settled()
        val withBackground = FamilyPrefs(visibilityKolen = 3, bgUrl = "/uploads/bg.jpg", bgLighten = 0.6)
        assertEquals(withBackground, KinSettings.readFamilyPrefs(stored(), "f1"))
        withTimeout(10_000) { vm.prefs.first { it == withBackground } }
        val upload = sent("/api/chats/upload").body!!.toByteArray()
        // The upload is a multipart body; the bytes from the first 0xFF on are read as the JPEG,
        // which drops the part headers before it.
        val jpeg = upload.indexOfFirst { it == 0xFF.toByte() }.let { upload.copyOfRange(it, upload.size) }
        assertEquals(1600 to 800, ImageIO.read(jpeg.inputStream()).let { it.width to it.height })

        // A text file is expected to fail with a message and leave the prefs as they were.
        // resetBackground then clears bgUrl.
        vm.pickBackground(File.createTempFile("tree-bg", ".txt").apply { deleteOnExit(); writeText("не картинка") })
        assertEquals("Ошибка загрузки: не удалось открыть картинку", withTimeout(10_000) { vm.messages.first() })
        settled()
        vm.resetBackground()
        settled()
        assertNull(KinSettings.readFamilyPrefs(stored(), "f1").bgUrl)
    }

    @Test
    fun `a fling glides on in its direction, and stops as soon as the margin holds it`() = runBlocking<Unit> {
        // The content is 2000 px square with a 100 px margin, shown in a 1000 px square view; the
        // flings read this math.
        val math = mutableStateOf(TreeViewportMath(contentWidth = 2000.0, contentHeight = 2000.0, margin = 100.0, viewWidth = 1000.0, viewHeight = 1000.0))
        // Each fling starts from a fresh frame clock and a view at (−500, −500). Frames are sent
        // 16 ms apart, up to 500 frames, with a yield first so the animation can wait for the next
        // frame.
        suspend fun fling(vx: Float): Pair<Double, Int> {
            val clock = BroadcastFrameClock()
            val view = TreeViewState(tx = -500.0, ty = -500.0)
            val job = launch(clock) { animateFling(Velocity(vx, 0f), view, math) }
            var frames = 0
            while (job.isActive && frames < 500) {
                yield()
                clock.sendFrame(frames++ * 16_000_000L)
            }
            // The vertical velocity is zero, so ty must not move.
            assertEquals(-500.0, view.transform.ty)
            return view.transform.tx to frames
        }
        val (slow, _) = fling(-300f)
        // A slow leftward fling should glide less than 100 px.
        assertTrue(slow < -500.0 && slow > -600.0, "$slow")
        val (fast, frames) = fling(-20_000f)
        // The fast fling ends at −1100, which equals the view width minus the content width minus
        // the margin (1000 − 2000 − 100).
        assertEquals(-1100.0, fast)
        // It should stop as soon as it reaches that limit, within 20 frames, instead of running
        // out its velocity.
        assertTrue(frames < 20, "$frames")
    }

    @Test
    fun `the graph opens centred on one's own card, and stays where the user drags it`() {
        // Builds a tree of ego Анна and her father, plus any extra person JSON passed in.
        fun tree(vararg kin: String) = KinTree.fromJson(Json.parseToJsonElement(
            """{"egoId":"ego","persons":[{"id":"ego","firstName":"Анна","fatherId":"p1"},{"id":"p1","firstName":"Отец"}${kin.joinToString("") { ",$it" }}]}""",
        ).jsonObject)
        var shown by mutableStateOf(tree())
        val scene = ImageComposeScene(800, 600) { KinGraph(shown, onTap = {}) }
        // Renders five frames 16 ms apart, then returns the centre of the node whose text contains
        // Анна.
        fun egoAt(): Offset {
            repeat(5) { scene.render(it * 16_000_000L) }
            return scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(mergingEnabled = true) }
                .first { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text.contains("Анна") } == true }.boundsInRoot.center
        }
        // The window's first frame can measure the view at next to nothing.
        scene.constraints = Constraints.fixed(2, 2)
        egoAt()
        // After the resize the view must re-centre, since the user has not moved it yet.
        scene.constraints = Constraints.fixed(800, 600)
        // The ego card should sit within 2 px of the centre of the 800×600 scene.
        assertTrue((egoAt() - Offset(400f, 300f)).getDistance() < 2f, "${egoAt()}")

        // Drags 100 px to the right in ten moves of 10 px.
        scene.sendPointerEvent(PointerEventType.Press, Offset(400f, 500f))
        (1..10).forEach { scene.sendPointerEvent(PointerEventType.Move, Offset(400f + it * 10, 500f)) }
        scene.sendPointerEvent(PointerEventType.Release, Offset(500f, 500f))
        val moved = egoAt()
        // The card should follow the drag to the right.
        assertTrue(moved.x > 450f, "$moved")
        // A new tree gives a new layout, which must not re-centre a view the user has already
        // dragged.
        shown = tree("""{"id":"m","firstName":"Мать","gender":"female"}""")
        assertEquals(moved, egoAt())
        scene.close()
    }
}
