/*
 * Tests chat games against a local stub server and in headless Compose scenes. The first test
 * drives ChatGamesViewModel through listing games, opening a party and posting moves. The server
 * bumps a shared revision on each accepted move and answers 409 to a stale one. The other tests
 * check rules directly: which durak card beats which, whom the game's call panel would call, and
 * which engine method GameCallPanel's camera button calls for each camera state.
 */
package ru.garsario.garsario.feature.games

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import ru.garsario.garsario.UnconfinedMain
import ru.garsario.garsario.app.di.AppGraph
import ru.garsario.garsario.app.di.DaggerAppGraph
import ru.garsario.garsario.app.di.Xion
import ru.garsario.garsario.core.api.xionJson
import ru.garsario.garsario.core.calls.engine.CallClock
import ru.garsario.garsario.core.calls.engine.CallEngine
import ru.garsario.garsario.core.calls.engine.CallEngineState
import ru.garsario.garsario.core.calls.engine.RecordingSignaling
import ru.garsario.garsario.core.calls.engine.silentEngine
import ru.garsario.garsario.feature.chats.data.ChatsServer
import ru.garsario.garsario.feature.chats.data.ChatsServer.Companion.reply

/** A game in a chat as ChatGamesScreen runs it: the list and a party from the server, a move posted. */
class ChatGamesTest {
    /**
     * A fresh stub server for each test instance; it is closed after every test.
     */
    private val s = ChatsServer()

    /**
     * Main is replaced before every test, so view model work dispatched to Main can run here.
     */
    @BeforeTest fun main() = Dispatchers.setMain(UnconfinedMain)

    /**
     * The server is closed first, then Main is restored.
     */
    @AfterTest fun close() {
        s.close()
        Dispatchers.resetMain()
    }

    /**
     * Builds a gomoku party JSON for the given revision. An empty cells argument gives an empty
     * board.
     */
    private fun party(revision: Int, cells: String = "") =
        """{"id":"g1","kind":"gomoku","status":"active","revision":$revision,"playerIds":["me","u2"],"viewerIndex":0,
            "turnIndex":0,"board":{"cells":[$cells]}}"""

    @Test
    fun `a party is opened from the chat's list and a move is posted with its revision`() = runBlocking<Unit> {
        // Shared by the GET and POST routes, so both answer with the same current revision.
        var revision = 3
        // The server lists three kinds, but the test expects only Gomoku and Durak to be listed.
        s.route("GET /chats/c1/games") { reply(200, """{"kinds":["gomoku","durak","chess"],"games":[${party(3)}]}""") }
        s.route("GET /chats/c1/games/g1") { reply(200, party(revision)) }
        // A move is accepted only when its body carries the current revision. The revision is then
        // incremented before the reply is built, so the reply holds revision + 1 and one cell at
        // (7, 7). Any other revision gets a 409 with a message.
        s.route("POST /chats/c1/games/g1/moves") { r ->
            if (r.body!!.utf8().contains("\"revision\":$revision")) reply(200, party(++revision, """{"x":7,"y":7,"player":0}"""))
            else reply(409, """{"message":"Партия уже изменилась"}""")
        }
        s.signIn()
        val vm = ChatGamesViewModel(ChatGamesRepository(s.retrofit), s.tokens, s.auth, s.socket, s.outbox())
        // observe runs in its own child coroutine and is cancelled at the end, because runBlocking
        // waits for all children before returning.
        val observing = launch(Dispatchers.Default) { vm.observe("c1", "me") }
        val listed = withTimeout(10_000) { vm.state.first { it.available && it.games.isNotEmpty() } }
        assertEquals(listOf(ChatGameKind.Gomoku, ChatGameKind.Durak), listed.kinds)

        vm.open("g1")
        // Waits until the party at revision 3 is loaded and loading has finished.
        withTimeout(10_000) { vm.state.first { it.party?.number("revision") == 3 && !it.loading } }
        vm.action("moves", buildJsonObject { put("x", 7); put("y", 7) })
        val moved = withTimeout(10_000) { vm.state.first { it.party?.number("revision") == 4 } }
        assertEquals(7, moved.party!!.objectAt("board").objects("cells").single().number("x"))
        // The posted body must carry the revision the view model holds (3) next to the move.
        assertEquals("""{"revision":3,"move":{"x":7,"y":7}}""", s.nextCall("POST /chats/c1/games/g1/moves").body!!.utf8())

        // a move from a stale board is refused; the party is reloaded and stays playable
        revision = 5
        vm.action("moves", buildJsonObject { put("x", 8); put("y", 8) })
        val conflict = withTimeout(10_000) { vm.state.first { it.party?.number("revision") == 5 } }
        assertEquals("Партия обновилась. Проверьте текущий ход", conflict.error)
        assertTrue(conflict.available)
        observing.cancel()
    }

    @Test
    fun `a durak card beats a lower one of its suit or, as trump, any other suit`() {
        // Four cards parsed from their codes; the !! fails the test if any code does not parse.
        val (tenH, queenH, sixS, aceC) = listOf("10H", "QH", "6S", "AC").map { durakCard(it)!! }
        // beats takes the trump suit as its second argument: a higher card of the same suit beats
        // a lower one whatever the trump is.
        assertTrue(queenH.beats(tenH, CardSuit.Clubs))
        assertFalse(tenH.beats(queenH, CardSuit.Clubs))
        // With spades as trump, the six of spades beats the ace of clubs.
        assertTrue(sixS.beats(aceC, CardSuit.Spades))
        assertFalse(aceC.beats(tenH, CardSuit.Spades))
        // With no trump, a card of another suit does not beat.
        assertFalse(aceC.beats(tenH, null))
        // Rank 5 and suit X are both expected to be rejected as null.
        assertNull(durakCard("5H"))
        assertNull(durakCard("10X"))
    }

    @Test
    fun `the game's call panel calls the other players only while the viewer sits in a running party`() {
        // Shadows the class's party builder with one that sets only status, players and viewer
        // index.
        fun party(status: String, players: String, viewer: Int) = xionJson.parseToJsonElement(
            """{"status":"$status","playerIds":[$players],"viewerIndex":$viewer}""").jsonObject
        // Only an active party gives recipients: the other player ids, without the viewer. A
        // finished or waiting party gives null, and so does a party whose only players are the
        // viewer, even when the viewer is listed twice.
        assertEquals(listOf("a", "c"), party("active", "\"a\",\"me\",\"c\"", 1).gameCallRecipients("me"))
        assertNull(party("finished", "\"a\",\"me\"", 1).gameCallRecipients("me"))
        assertNull(party("waiting", "\"a\",\"me\"", 0).gameCallRecipients("me"))
        assertNull(party("active", "\"me\",\"me\"", 0).gameCallRecipients("me"))
        assertNull(party("active", "\"me\"", 0).gameCallRecipients("me"))
    }

    @Test
    fun `in the game's call the camera button turns a camera that is on off, and enables it again`() = runTest {
        val pressed = mutableListOf<String>()
        // The silent engine runs on the test scheduler, with a clock that reads the scheduler's
        // virtual time.
        val silent = silentEngine(RecordingSignaling(), backgroundScope, StandardTestDispatcher(testScheduler), CallClock { testScheduler.currentTime })
        // Delegates to the silent engine but replaces the state, toggleCamera and
        // enableVideoForRoom so that presses are recorded. toggleCamera also flips cameraOff, so
        // the panel can relabel the button.
        val engine = object : CallEngine by silent {
            override val state = MutableStateFlow(CallEngineState(active = true, roomId = "c1", serverAcked = true, cameraOpen = true))
            override fun toggleCamera() { pressed += "toggleCamera"; state.value = state.value.copy(cameraOff = !state.value.cameraOff) }
            override fun enableVideoForRoom(roomId: String, callId: String?) { pressed += "enableVideoForRoom $roomId" }
        }
        // The app graph is swapped so the panel gets this engine; every other member comes from a
        // real Dagger graph.
        Xion.graph = object : AppGraph by DaggerAppGraph.create() { override fun callEngine() = engine }
        val party = xionJson.parseToJsonElement("""{"status":"active","playerIds":["me","u2"],"viewerIndex":0}""").jsonObject
        val scene = ImageComposeScene(600, 200) { GameCallPanel(ChatGamesRoute("c1", "u2", "u2", true), party, "me", { true }, { party }) }
        // Renders, finds the merged node whose text equals the label, and taps the centre of its
        // bounds.
        fun press(label: String) {
            scene.render()
            val at = scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(mergingEnabled = true) }
                .first { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == label } == true }.boundsInRoot.center
            scene.sendPointerEvent(PointerEventType.Press, at)
            scene.sendPointerEvent(PointerEventType.Release, at)
        }
        // The camera starts open and not off, so the button reads as turning it off and calls
        // toggleCamera.
        press("Выключить камеру")
        assertEquals(listOf("toggleCamera"), pressed)
        // After the toggle cameraOff is true, and this press enables video for room c1 instead of
        // toggling again.
        press("Включить камеру")
        assertEquals(listOf("toggleCamera", "enableVideoForRoom c1"), pressed)
        scene.close()
    }
}
