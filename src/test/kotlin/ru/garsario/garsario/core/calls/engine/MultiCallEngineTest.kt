/*
 * Runs MultiCallEngine over real GroupCallEngine sessions built by silentEngine, all sharing one
 * RecordingSignaling, to check call waiting. talkingWithWaiting sets up the common start: an
 * accepted call in r1 with a second caller waiting in r2. Each test then answers, declines or
 * merges the waiting call, and checks the combined state and the hold, merge and decline events
 * that went out. Time is virtual, so time-outs fire only when the test advances the scheduler.
 */
package ru.garsario.garsario.core.calls.engine

import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.junit.jupiter.api.Test

/** Call waiting over real sessions: hold and answer, return to the held call, merge, failures. */
class MultiCallEngineTest {
    /**
     * One signaling serves every session, so sent holds the events of both calls in order. JUnit
     * creates a fresh test instance, and with it a fresh recorder, for each test.
     */
    private val signaling = RecordingSignaling()

    /**
     * The factory builds a new session whenever MultiCallEngine asks for one; all sessions run on
     * one test dispatcher and share the virtual clock.
     */
    private fun TestScope.calls(): MultiCallEngine {
        val dispatcher = StandardTestDispatcher(testScheduler)
        val clock = CallClock { testScheduler.currentTime }
        return MultiCallEngine({ silentEngine(signaling, backgroundScope, dispatcher, clock, myId = "bob") }, signaling, backgroundScope, dispatcher)
    }

    /**
     * A call:joined answer with one peer named after the room, so that each session has its own
     * peer.
     */
    private fun joined(room: String, call: String) = buildJsonObject {
        put("room", room); put("callId", call)
        putJsonArray("peers") { add(buildJsonObject { put("userId", "peer-$room") }) }
    }

    /** Bob talks in r1 with Alice when Carol calls in r2. */
    private fun TestScope.talkingWithWaiting(): MultiCallEngine {
        val calls = calls()
        // Accepting the incoming call emits a join, and the joined answer below completes it.
        calls.acceptIncoming("r1", "Алиса", video = false, direct = true)
        testScheduler.advanceTimeBy(1_000)
        signaling.deliver("call:joined", joined("r1", "c1"))
        testScheduler.advanceTimeBy(100)
        // The second caller only waits; nothing joins r2 yet.
        calls.offerWaitingCaller("r2", "c2", "Карина", video = false, callerId = "carol")
        testScheduler.advanceTimeBy(100)
        return calls
    }

    /**
     * Scans everything sent so far, so once a hold with the given value has gone out, this stays
     * true.
     */
    private fun hasHoldSignal(on: Boolean) = signaling.sent.any { (name, data) ->
        name == "call:signal" && (data["data"] as JsonObject)["type"] == JsonPrimitive("hold") && (data["data"] as JsonObject)["on"] == JsonPrimitive(on)
    }

    @Test
    fun `answering the waiting call holds the first, and the first comes back on return`() = runTest {
        val calls = talkingWithWaiting()
        assertEquals("r2", calls.state.value.waitingCall?.roomId)
        // The screen is marked open before switching, so the checks below can confirm it stays
        // open over the new session.
        calls.setScreenOpen(true)
        calls.acceptWaiting()
        testScheduler.advanceTimeBy(1_000)
        // Accepting first puts r1 on hold with a hold-on signal, and the switch counts as in
        // progress until r2 is joined.
        assertTrue(hasHoldSignal(true))
        assertTrue(calls.state.value.switchingCall)
        // The joined answer for r2 finishes the switch: r2 becomes current, r1 is held and nothing
        // is waiting.
        signaling.deliver("call:joined", joined("r2", "c2"))
        testScheduler.advanceTimeBy(100)
        var s = calls.state.value
        assertFalse(s.switchingCall)
        assertEquals("r2", s.roomId)
        assertEquals("r1", s.heldCall?.roomId)
        assertNull(s.waitingCall)
        // The open call screen stays open over the new session: no return bar over it.
        assertTrue(s.screenOpen && calls.summary.value.screenOpen)

        // Returning swaps the two calls and sends hold off to the first call's peer.
        calls.returnToHeld()
        testScheduler.advanceTimeBy(100)
        s = calls.state.value
        assertEquals("r1", s.roomId)
        assertEquals("r2", s.heldCall?.roomId)
        assertTrue(hasHoldSignal(false))
    }

    @Test
    fun `a second call that never connects brings the held call back`() = runTest {
        val calls = talkingWithWaiting()
        calls.acceptWaiting()
        // No call:joined for r2 ever arrives. After 21 s the first call is current again, off
        // hold, with nothing held.
        testScheduler.advanceTimeBy(21_000)
        val s = calls.state.value
        assertEquals("r1", s.roomId)
        assertFalse(s.onHold)
        assertNull(s.heldCall)
        assertEquals("Второй вызов не подключился. Возвращаем прежний разговор.", s.inviteError)
    }

    @Test
    fun `merge needs server support, then fails with the server's reason`() = runTest {
        val calls = talkingWithWaiting()
        // callMergeSupported is still false, so no request goes out and only the unavailable text
        // is set.
        calls.addWaitingToCurrent()
        testScheduler.advanceTimeBy(100)
        assertTrue(calls.state.value.inviteError!!.startsWith("Объединение сейчас недоступно"))

        signaling.callMergeSupported = true
        calls.addWaitingToCurrent()
        testScheduler.advanceTimeBy(100)
        // The merge request names the waiting caller by id and puts the session into switching.
        val request = signaling.sent.last { it.first == "call:merge-request" }.second
        assertEquals(JsonPrimitive("carol"), request["callerId"])
        assertTrue(calls.state.value.switchingCall)
        // The result echoes the request's fields with a failed status and the server's reason.
        signaling.deliver("call:merge-result", JsonObject(request + mapOf("status" to JsonPrimitive("failed"), "reason" to JsonPrimitive("full"))))
        testScheduler.advanceTimeBy(100)
        // The failure text comes from mergeFailureText for that reason; the switch ends and r1
        // remains current.
        assertEquals(mergeFailureText("full"), calls.state.value.inviteError)
        assertFalse(calls.state.value.switchingCall)
        assertEquals("r1", calls.state.value.roomId)
    }

    @Test
    fun `declining the waiting call tells the server and keeps talking`() = runTest {
        val calls = talkingWithWaiting()
        calls.declineWaiting()
        testScheduler.advanceTimeBy(100)
        // The decline carries the reason declined and the waiting call's id c2.
        val decline = signaling.sent.last { it.first == "call:decline" }.second
        assertEquals(JsonPrimitive("declined"), decline["reason"])
        assertEquals(JsonPrimitive("c2"), decline["callId"])
        // The waiting call is cleared while r1 stays current.
        assertNull(calls.state.value.waitingCall)
        assertEquals("r1", calls.state.value.roomId)
    }
}
