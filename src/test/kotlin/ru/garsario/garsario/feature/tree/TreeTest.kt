/*
 * Checks the formal family tree against a loopback MockWebServer. Without a server, it also checks
 * the layout, geometry, viewport and settings rules behind both trees. The server and a
 * SupervisorJob scope on IO are created per test. start opens the server on a free port and swaps
 * in UnconfinedMain; stop cancels the scope before closing the server and resetting Main. The
 * first test loads a tree through FormalTreeViewModel, submits an edit, then reroutes the same
 * path to a 409 and checks the message; the rest call pure layout and JSON helpers on small
 * hand-built trees.
 */
package ru.garsario.garsario.feature.tree

import androidx.lifecycle.SavedStateHandle
import java.net.InetAddress
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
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
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import mockwebserver3.MockWebServer
import okhttp3.OkHttpClient
import ru.garsario.garsario.UnconfinedMain
import ru.garsario.garsario.core.realtime.SocketService
import ru.garsario.garsario.feature.body
import ru.garsario.garsario.feature.families.ui.LoadState
import ru.garsario.garsario.feature.retrofit
import ru.garsario.garsario.feature.route
import ru.garsario.garsario.feature.settings.data.AppSettingsRepository
import ru.garsario.garsario.feature.settings.data.SettingsApi
import ru.garsario.garsario.feature.taken
import ru.garsario.garsario.feature.tree.family.FamilyPrefs
import ru.garsario.garsario.feature.tree.family.KinLayout
import ru.garsario.garsario.feature.tree.family.KinPerson
import ru.garsario.garsario.feature.tree.family.KinSettings
import ru.garsario.garsario.feature.tree.family.KinTree
import ru.garsario.garsario.feature.tree.family.TreeTransform
import ru.garsario.garsario.feature.tree.family.TreeViewportMath
import ru.garsario.garsario.feature.tree.formal.data.FamilyTree
import ru.garsario.garsario.feature.tree.formal.data.FormalTreeModule
import ru.garsario.garsario.feature.tree.formal.data.FormalTreeRepository
import ru.garsario.garsario.feature.tree.formal.layout.Pt
import ru.garsario.garsario.feature.tree.formal.layout.TreeGeometry
import ru.garsario.garsario.feature.tree.formal.layout.TreeLayout
import ru.garsario.garsario.feature.tree.formal.layout.TreeMetrics
import ru.garsario.garsario.feature.tree.formal.ui.FormalTreeViewModel
import ru.garsario.garsario.feature.tree.formal.ui.PersonForm

/** The formal tree against a loopback server, and the layout and kin-graph rules both trees rest on. */
class TreeTest {
    private val server = MockWebServer()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @BeforeTest fun start() {
        // Port 0 lets the system pick any free port on the loopback address.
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
     * Three people: a is the parent of c and the spouse of b.
     */
    private val tree = """{"persons":[{"id":"a","firstName":"Иван","lastName":"Иванов","gender":"male"},
        {"id":"b","firstName":"Мария","lastName":"Иванова","gender":"female"},
        {"id":"c","firstName":"Пётр","lastName":"Иванов","gender":"male"}],
        "relations":[{"id":"r1","type":"parent","fromId":"a","toId":"c"},{"id":"r2","type":"spouse","fromId":"a","toId":"b"}]}"""

    @Test
    fun `the formal tree loads, a person change goes out as an edit request, and a refused one says why`() = runBlocking<Unit> {
        server.route("GET /api/families/f1/tree" to tree, "POST /api/families/f1/tree/requests" to "{}")
        // The repository uses the formal tree API, a socket service with a plain OkHttpClient, and
        // the scope that stop cancels.
        val repo = FormalTreeRepository(FormalTreeModule.provideFormalTreeApi(server.retrofit()), SocketService(OkHttpClient()), scope)
        val settings = AppSettingsRepository(server.retrofit().create(SettingsApi::class.java), scope)
        val vm = FormalTreeViewModel(SavedStateHandle(mapOf("familyId" to "f1", "familyName" to "Ивановы")), repo, settings)
        // Waits for the tree to become Ready, then unwraps the loaded value.
        val loaded = (withTimeout(5_000) { vm.state.first { it.tree is LoadState.Ready } }.tree as LoadState.Ready).value
        val petr = loaded.person("c")!!
        // The middle name is padded with spaces; the payload checked below carries it trimmed.
        val form = PersonForm.from(petr).copy(middleName = " Иванович ")
        assertTrue(form.errors().isEmpty())
        // Turns submit's callback into a suspending call; the callback gives null on success or
        // the refusal's message.
        suspend fun submitted(): String? = CompletableDeferred<String?>().also { done -> vm.submit(PersonForm.kindFor(petr), form.toPayload(petr.id)) { done.complete(it) } }.await()
        assertNull(submitted())
        val json = server.taken().body("POST /api/families/f1/tree/requests")
        // Only the start and end of the body are compared, so the fields after maidenName may
        // vary; personId closes the payload.
        assertTrue(json.startsWith("""{"kind":"edit_person","payload":{"firstName":"Пётр","lastName":"Иванов","middleName":"Иванович","maidenName":"""""), json)
        assertTrue(json.endsWith(""""personId":"c"}}"""), json)
        // An empty form reports exactly two errors, on the last name and the first name.
        assertEquals(setOf(PersonForm.Field.LastName, PersonForm.Field.FirstName), PersonForm().errors().keys)

        // The same path now answers 409 with a message, which submit hands back unchanged.
        server.route("POST /api/families/f1/tree/requests" to """409 {"message":"Заявка уже на рассмотрении"}""")
        assertEquals("Заявка уже на рассмотрении", submitted())
        // The screen's state is combined from the view model's own on its scope, so it follows a moment later.
        withTimeout(5_000) { vm.state.first { it.tree is LoadState.Ready && !it.submitting } }
    }

    @Test
    fun `the formal layout puts children a row below, parents over their children and spouses beside`() {
        val m = TreeMetrics()
        val layout = TreeLayout.compute(FamilyTree.fromJson(Json.parseToJsonElement(tree).jsonObject), m)
        val a = layout.nodes.getValue("a")
        val b = layout.nodes.getValue("b")
        val c = layout.nodes.getValue("c")
        // Spouses a and b share a row, with b one card width plus hGap to the right of a.
        assertEquals(a.y, b.y)
        // The child c sits one card height plus vGap below its parent, and directly under it at
        // the same x.
        assertEquals(a.y + m.nodeH + m.vGap, c.y)
        assertEquals(a.x, c.x)
        assertEquals(a.x + m.nodeW + m.hGap, b.x)
        // The path runs from a's bottom to c's top; its second and third points share a y, which
        // makes the horizontal middle run.
        val path = TreeGeometry.parentPath(layout, "a", "c")!!
        assertEquals(layout.bottom("a"), path.first())
        assertEquals(layout.top("c"), path.last())
        assertEquals(path[1].y, path[2].y)
        // An unknown child id yields no path.
        assertNull(TreeGeometry.parentPath(layout, "a", "nobody"))
        // From 0 to 15 the pattern gives a dash of 7 and a gap of 5, then a last dash cut off at
        // 15.
        assertEquals(listOf(Pt(0.0, 0.0) to Pt(7.0, 0.0), Pt(12.0, 0.0) to Pt(15.0, 0.0)), TreeGeometry.dashes(Pt(0.0, 0.0), Pt(15.0, 0.0)))
        // Content smaller than the view with its margins: the bounds swap and hold it in 300..500.
        assertEquals(300f, TreeGeometry.clampAxis(0f, 1000f, 200f, 300f, 1f))
    }

    @Test
    fun `relatives attach by relation, a parent, a child of both spouses, and a spouse who becomes the other parent`() {
        // Ego is female and the added people carry no gender, so each gender below comes from the
        // relation.
        val tree = KinTree(linkedMapOf(KinTree.EGO_ID to KinPerson(KinTree.EGO_ID, firstName = "Я", gender = "female")))
        val father = tree.addRelative(KinTree.EGO_ID, "father", KinPerson("", firstName = "Отец"))!!
        assertEquals(father.id, tree.ego.fatherId)
        assertEquals("male", father.gender)
        val son = tree.addRelative(KinTree.EGO_ID, "son", KinPerson("", firstName = "Сын"))!!
        // A son of a female ego gets ego as his mother.
        assertEquals(KinTree.EGO_ID, son.motherId)
        val husband = tree.addRelative(KinTree.EGO_ID, "spouse", KinPerson("", firstName = "Муж"))!!
        assertEquals("male", husband.gender)
        // A spouse added after the son becomes the son's father, since his father slot was empty.
        assertEquals(husband.id, son.fatherId)
        // Each new relative gets a fresh id, p1 to p3 for these three.
        assertEquals(setOf("p1", "p2", "p3"), setOf(father.id, son.id, husband.id))
        assertEquals(listOf(setOf(KinTree.EGO_ID, husband.id)), tree.couples().map { it.toList().toSet() })
        // A later spouse leaves the son's known father in place.
        tree.addRelative(KinTree.EGO_ID, "spouse", KinPerson("", firstName = "Второй муж"))
        assertEquals(husband.id, son.fatherId)

        // A replaced parent with no other links is pruned; ego is never removed.
        val newFather = tree.changeParent(KinTree.EGO_ID, true, "adoptedfather", KinPerson("", firstName = "Отчим"))!!
        assertNull(tree[father.id])
        assertTrue(tree.ego.fatherAdopted && tree.ego.fatherId == newFather.id)
        // Removing ego leaves ego in place.
        tree.removePerson(KinTree.EGO_ID)
        assertEquals(KinTree.EGO_ID, tree.ego.id)
        val copy = KinTree.fromJson(tree.toJson())
        // A JSON round trip keeps the same person ids.
        assertEquals(tree.byId.keys, copy.byId.keys)
    }

    @Test
    fun `the kin layout grows the roots down, parents a row below ego side by side, and compacts toward ego when small`() {
        // Ego is male; the mother and father are added with no gender set.
        val tree = KinTree(linkedMapOf(KinTree.EGO_ID to KinPerson(KinTree.EGO_ID, gender = "male")))
        val mother = tree.addRelative(KinTree.EGO_ID, "mother", KinPerson(""))!!
        val father = tree.addRelative(KinTree.EGO_ID, "father", KinPerson(""))!!
        val layout = KinLayout.compute(tree)
        val ego = layout.topLeft.getValue(KinTree.EGO_ID)
        val f = layout.topLeft.getValue(father.id)
        val m = layout.topLeft.getValue(mother.id)
        assertEquals(f.y, m.y)
        // The parents sit one ROW_STEP below ego and side by side, one card width plus COUPLE_GAP
        // apart.
        assertEquals(ego.y + KinLayout.ROW_STEP, f.y)
        assertEquals(KinLayout.CARD_W + KinLayout.COUPLE_GAP, kotlin.math.abs(m.x - f.x))
        // The two parents produce a single edge, with no via point.
        assertEquals(1, layout.edges.size)
        assertNull(layout.edges.single().via)
        // Scale 1.0 maps to detail 0, 0.8 to 1, 0.6 to 2 and 0.3 to 3.
        assertEquals(listOf(0, 1, 2, 3), listOf(1.0, 0.8, 0.6, 0.3).map(KinLayout::detailForScale))
        // At detail 3 and scale 0.3, each box shrinks to COMPACT_BOX wide, and ego's box stays
        // centred on the layout's egoCenter.
        val compact = layout.boxes(3, 0.3)
        assertEquals(KinLayout.COMPACT_BOX, compact.getValue(father.id).width, 1e-9)
        assertEquals(layout.egoCenter.x, compact.getValue(KinTree.EGO_ID).centerX, 1e-9)
    }

    @Test
    fun `zoom keeps the point under the cursor, pan stops at the margin, small content centers`() {
        val math = TreeViewportMath(contentWidth = 2000.0, contentHeight = 2000.0, margin = 100.0, viewWidth = 1000.0, viewHeight = 1000.0)
        val start = TreeTransform(1.0, -500.0, -500.0)
        // Zooming ×2 about (300, 400) keeps the content point (800, 900) there, so tx = 300 −
        // 800·2 = −1300 and ty = 400 − 900·2 = −1400.
        val zoomed = math.zoom(start, 2.0, 300.0, 400.0)
        // The content point under (300, 400) is (800, 900) before and after.
        assertEquals(800.0, (300.0 - zoomed.tx) / zoomed.scale)
        assertEquals(900.0, (400.0 - zoomed.ty) / zoomed.scale)
        // Panning far to the right stops at tx 100, the margin.
        assertEquals(100.0, math.pan(start, 5000.0, 0.0).tx)
        // Scales above the maximum clamp to MAX_SCALE.
        assertEquals(TreeViewportMath.MAX_SCALE, math.clampScale(9.0))
        val small = TreeViewportMath(200.0, 200.0, 0.0, 1000.0, 1000.0, minScale = 1.0)
        // Content 200 wide in a 1000 view at scale 1 is centred: tx = (1000 − 200) / 2 = 400.
        assertEquals(400.0, small.clamp(TreeTransform(1.0, 0.0, 0.0)).tx)
    }

    @Test
    fun `family prefs live under their family in the settings, and the old relatives list is backed up once`() {
        // Prefs with an extra JSON field must come back equal, extra included.
        val prefs = FamilyPrefs(visibilityKolen = 2, bgUrl = "/u/bg.jpg", bgLighten = 0.5, extra = buildJsonObject { put("x", JsonPrimitive(1)) })
        val settings = KinSettings.withFamilyPrefs(buildJsonObject { put("relatives", JsonPrimitive("old")) }, "f1", prefs)
        assertEquals(prefs, KinSettings.readFamilyPrefs(settings, "f1"))
        // A family with nothing saved reads as the default prefs.
        assertEquals(FamilyPrefs(), KinSettings.readFamilyPrefs(settings, "f2"))
        val tree = KinTree(linkedMapOf(KinTree.EGO_ID to KinPerson(KinTree.EGO_ID)))
        val once = KinSettings.withTree(settings, tree)
        // The second withTree sees relatives changed to "new", yet the backup still holds "old",
        // so the backup is written only once.
        val twice = KinSettings.withTree(buildJsonObject { once.forEach { (k, v) -> put(k, if (k == "relatives") JsonPrimitive("new") else v) } }, tree)
        assertEquals(JsonPrimitive("old"), twice[KinSettings.LEGACY_BACKUP_KEY])
        // The tree itself is stored under SETTINGS_KEY in its toJson form.
        assertEquals(tree.toJson(), twice[KinTree.SETTINGS_KEY])
    }
}
