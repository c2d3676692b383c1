/*
 * Renders ReturnToCallBar and FloatingCallReturn in an offscreen ImageComposeScene over a
 * MultiCallEngine whose silent engines run on the test scheduler, and drives them with clicks
 * located through semantics. A call is started minimized and confirmed with call:joined, which
 * makes the control show. Clicking the control emits a CallRoute on NavRequests, opening the call
 * screen hides the control, and hanging up from it sends call:leave. The floating variant opens a
 * wheel of actions on a secondary click, and its mic petal mutes the call.
 */
package ru.garsario.garsario.feature.calls.screen

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerButtons
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.junit.jupiter.api.Test
import ru.garsario.garsario.app.di.DaggerAppGraph
import ru.garsario.garsario.app.di.Xion
import ru.garsario.garsario.app.nav.CallRoute
import ru.garsario.garsario.app.nav.NavRequests
import ru.garsario.garsario.core.calls.engine.CallClock
import ru.garsario.garsario.core.calls.engine.MultiCallEngine
import ru.garsario.garsario.core.calls.engine.RecordingSignaling
import ru.garsario.garsario.core.calls.engine.silentEngine

/** Job: the return-to-call control over the main window while a call runs with its screen closed. */
class ReturnToCallTest {
    private val signaling = RecordingSignaling()
    private val nav = NavRequests()

    /**
     * Searches the merged semantics of every owner for a node whose click action label equals the
     * label, or whose content description contains it. Returns null when nothing matches.
     */
    private fun ImageComposeScene.node(label: String): SemanticsNode? = semanticsOwners
        .flatMap { it.getAllSemanticsNodes(mergingEnabled = true) }
        .firstOrNull { n ->
            n.config.getOrNull(SemanticsActions.OnClick)?.label == label ||
                n.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(label) == true
        }

    /**
     * A press followed by a release at the node's centre, in root coordinates, makes a primary
     * click. The node must exist, or !! throws.
     */
    private fun ImageComposeScene.click(label: String) {
        val at = node(label)!!.boundsInRoot.center
        sendPointerEvent(PointerEventType.Press, at)
        sendPointerEvent(PointerEventType.Release, at)
    }

    @Test
    fun `a call in the background shows the bar, which reopens its screen and hangs it up`() = runTest {
        val dispatcher = StandardTestDispatcher(testScheduler)
        // The engines use a StandardTestDispatcher on the test's scheduler and read time from it,
        // so nothing runs until advanceTimeBy. backgroundScope is cancelled when runTest ends.
        val calls = MultiCallEngine({ silentEngine(signaling, backgroundScope, dispatcher, CallClock { testScheduler.currentTime }, nav = nav) }, signaling, backgroundScope, dispatcher)
        val opened = mutableListOf<Any>()
        // Navigation requests are collected into opened in the background, so the route can be
        // asserted after time advances.
        backgroundScope.launch { nav.requests.collect { opened += it } }
        val scene = ImageComposeScene(480, 80) { ReturnToCallBar(calls) }
        scene.render()
        // Before any call exists, the bar has no return control.
        assertNull(scene.node("Вернуться к звонку"))

        calls.startCallMinimized("r1", "Оля", video = false, direct = true)
        // Advancing one second lets the engine run its join before the server's call:joined is
        // delivered.
        testScheduler.advanceTimeBy(1_000)
        signaling.deliver("call:joined", buildJsonObject {
            put("room", "r1"); put("callId", "k1")
            putJsonArray("peers") { add(buildJsonObject { put("userId", "u2") }) }
        })
        testScheduler.advanceTimeBy(100)
        // Each render after a time advance picks up the new engine state before the scene is
        // queried or clicked.
        scene.render()
        scene.click("Вернуться к звонку")
        testScheduler.advanceTimeBy(100)
        assertEquals("r1", (opened.single() as CallRoute).roomId)

        // While the call screen is open the control is gone. Closing the screen again brings back
        // the bar together with its hang-up button.
        calls.setScreenOpen(true)
        testScheduler.advanceTimeBy(100)
        scene.render()
        assertNull(scene.node("Вернуться к звонку"))
        calls.setScreenOpen(false)
        testScheduler.advanceTimeBy(100)
        scene.render()
        scene.click("Завершить звонок")
        testScheduler.advanceTimeBy(100)
        assertFalse(calls.state.value.active)
        assertTrue(signaling.sent.any { it.first == "call:leave" })
        scene.render()
        // After hanging up, the bar disappears again.
        assertNull(scene.node("Вернуться к звонку"))
        scene.close()
    }

    @Test
    fun `the floating return opens its wheel on a right click, acts from a petal and returns to the call on a click`() = runTest {
        // A fresh DaggerAppGraph is installed in Xion before the floating control is composed.
        Xion.graph = DaggerAppGraph.create()
        val dispatcher = StandardTestDispatcher(testScheduler)
        val calls = MultiCallEngine({ silentEngine(signaling, backgroundScope, dispatcher, CallClock { testScheduler.currentTime }, nav = nav) }, signaling, backgroundScope, dispatcher)
        val opened = mutableListOf<Any>()
        backgroundScope.launch { nav.requests.collect { opened += it } }
        val scene = ImageComposeScene(900, 700) { FloatingCallReturn(calls) {} }
        calls.startCallMinimized("r1", "Оля", video = false, direct = true)
        testScheduler.advanceTimeBy(1_000)
        // This call:joined lists no peers, unlike the one in the first test.
        signaling.deliver("call:joined", buildJsonObject { put("room", "r1"); put("callId", "k1") })
        testScheduler.advanceTimeBy(100)
        scene.render()
        // The wheel starts closed, so its mute petal is not yet in the tree.
        assertNull(scene.node("Выключить микрофон"))

        val fab = scene.node("Вернуться к звонку")!!.boundsInRoot.center
        // The press reports the secondary button both as pressed state and as the changed button,
        // and the release names the same button, which together form a right click.
        scene.sendPointerEvent(PointerEventType.Press, fab, buttons = PointerButtons(isSecondaryPressed = true), button = PointerButton.Secondary)
        scene.sendPointerEvent(PointerEventType.Release, fab, button = PointerButton.Secondary)
        scene.render()
        scene.click("Выключить микрофон")
        testScheduler.advanceTimeBy(100)
        assertTrue(calls.state.value.muted)

        // A plain primary click on the same control still returns to the call.
        scene.click("Вернуться к звонку")
        testScheduler.advanceTimeBy(100)
        assertEquals("r1", (opened.single() as CallRoute).roomId)
        scene.close()
    }
}
