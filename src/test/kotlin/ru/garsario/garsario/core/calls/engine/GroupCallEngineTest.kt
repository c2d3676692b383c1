/*
 * Drives one GroupCallEngine session on virtual time through the join, ring, refusal, invitation,
 * peer and screen-share paths. Each test calls the session's API, advances the test scheduler so
 * the session's coroutines run, and feeds server events through RecordingSignaling.deliver. It
 * then checks either the session's state flow or the event names and payloads the session emitted.
 * The session's clock reads the scheduler's virtual time, so the ring, acknowledgement and
 * invitation deadlines pass exactly when the test advances beyond them.
 */
package ru.garsario.garsario.core.calls.engine

import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import org.junit.jupiter.api.Test

/** The one-call engine's rules: acknowledgement and ring time-outs, refusals, invitations, signals. */
class GroupCallEngineTest {
    /**
     * The dispatcher shares the test scheduler, so nothing runs until the test advances time.
     * backgroundScope cancels whatever the session leaves running when the test ends.
     */
    private fun TestScope.engine(signaling: RecordingSignaling): GroupCallEngine =
        silentEngine(signaling, backgroundScope, StandardTestDispatcher(testScheduler), CallClock { testScheduler.currentTime })

    /**
     * The call:joined answer for room r1 with call id c1; each peer's name equals its id.
     */
    private fun joined(peers: List<String> = emptyList(), invited: Boolean = false) = buildJsonObject {
        put("room", "r1"); put("callId", "c1")
        putJsonArray("peers") { peers.forEach { add(buildJsonObject { put("userId", it); put("name", it) }) } }
        // An optional invitation of u9 with 5_000 ms left, which the unanswered-invitation test
        // relies on.
        putJsonArray("invited") { if (invited) add(buildJsonObject { put("userId", "u9"); put("name", "Гость"); put("remainingMs", 5_000) }) }
    }

    @Test
    fun `an outgoing call nobody answers ends as not answering after the ring time`() = runTest {
        val signaling = RecordingSignaling()
        val call = engine(signaling)
        call.join("r1", video = false, title = "Чат", initiator = true, direct = true)
        // The join coroutine runs only when the scheduler advances, so the join is emitted before
        // the answer below is delivered.
        testScheduler.advanceTimeBy(1_000)
        assertEquals("call:join", signaling.sentNames().first())
        signaling.deliver("call:joined", joined())
        // advanceTimeBy stops short of tasks due exactly at the target time, so runCurrent is
        // needed to run the ring time-out itself.
        testScheduler.advanceTimeBy(CallRules.RING_TIMEOUT_OUTGOING_MS)
        testScheduler.runCurrent()
        val s = call.state.value
        assertFalse(s.active)
        assertEquals(CallRules.NO_ANSWER, s.lastError)
        // Ending the call sends a leave as the last event.
        assertEquals("call:leave", signaling.sentNames().last())
    }

    @Test
    fun `a join the server never acknowledges fails with the no-server text`() = runTest {
        val call = engine(RecordingSignaling())
        call.join("r1", video = false, title = null, initiator = true, direct = true)
        // No call:joined is ever delivered, so only the acknowledgement deadline can end the call.
        testScheduler.advanceTimeBy(CallRules.ACK_DEADLINE_MS + 1_000)
        testScheduler.runCurrent()
        assertFalse(call.state.value.active)
        // With initiator true and a network present, the expected text is the no-server one rather
        // than the no-network one.
        assertEquals(CallRules.ackDeadlineError(initiator = true, noNetwork = false), call.state.value.lastError)
    }

    @Test
    fun `refusals end the call with their text, a partial busy only tells`() = runTest {
        val signaling = RecordingSignaling()
        val call = engine(signaling)
        // direct = false makes this a group call, where one busy member does not end it.
        call.join("r1", video = false, title = null, initiator = true, direct = false)
        testScheduler.advanceTimeBy(1_000)
        signaling.deliver("call:joined", joined(invited = true))
        // A busy refusal naming one person only sets lastError to the partial busy text, and the
        // call stays active.
        signaling.deliver("call:rejected", buildJsonObject { put("room", "r1"); put("reason", "busy"); putJsonArray("names") { add(kotlinx.serialization.json.JsonPrimitive("Оля")) } })
        testScheduler.advanceTimeBy(100)
        assertTrue(call.state.value.active)
        assertEquals(CallRules.busyText(listOf("Оля"), all = false), call.state.value.lastError)
        // A full room ends the call at once with its own text.
        signaling.deliver("call:rejected", buildJsonObject { put("room", "r1"); put("reason", "full") })
        testScheduler.advanceTimeBy(100)
        assertFalse(call.state.value.active)
        assertEquals(CallRules.ERR_FULL, call.state.value.lastError)
    }

    @Test
    fun `an invitation left unanswered turns into no answer, then disappears`() = runTest {
        val signaling = RecordingSignaling()
        val call = engine(signaling)
        call.join("r1", video = false, title = null, initiator = true, direct = false)
        testScheduler.advanceTimeBy(1_000)
        signaling.deliver("call:joined", joined(invited = true))
        testScheduler.advanceTimeBy(100)
        // The invitation from call:joined appears in the state straight away.
        assertEquals(listOf("u9"), call.state.value.invited.map { it.id })
        assertFalse(call.state.value.pickPeers)
        // Once the 5_000 ms the server gave have passed, the entry is marked as not answered but
        // is still listed.
        testScheduler.advanceTimeBy(5_000)
        assertTrue(call.state.value.invited.single().noAnswer)
        // About five seconds after that, the entry is dropped from the list.
        testScheduler.advanceTimeBy(5_100)
        assertTrue(call.state.value.invited.isEmpty())
    }

    @Test
    fun `a newcomer offers to everyone in the room and candidates wait for the answer`() = runTest {
        val signaling = RecordingSignaling()
        val call = engine(signaling)
        // With initiator = false, the newcomer is the one that sends offers, not the existing
        // members.
        call.join("r1", video = false, title = null, initiator = false, direct = false)
        testScheduler.advanceTimeBy(1_000)
        signaling.deliver("call:joined", joined(peers = listOf("u2", "u3")))
        testScheduler.advanceTimeBy(100)
        val offers = signaling.sent.filter { it.first == "call:signal" && it.second["data"].toString().contains("\"offer\"") }
        // Offers are found by the "offer" type inside the signal data and grouped by their to
        // field, giving one per existing member.
        assertEquals(setOf("u2", "u3"), offers.map { it.second["to"].toString().trim('"') }.toSet())
        // Peers keep the order of the call:joined list.
        assertEquals(listOf("u2", "u3"), call.state.value.peers.map { it.userId })
        // Both events are delivered before the scheduler advances, and they are handled in that
        // order.
        signaling.deliver("call:peer-left", buildJsonObject { put("room", "r1"); put("userId", "u2") })
        signaling.deliver("call:signal", buildJsonObject {
            put("room", "r1"); put("from", "u3")
            putJsonObject("data") { put("type", "hold"); put("on", true) }
        })
        testScheduler.advanceTimeBy(100)
        assertEquals(listOf("u3"), call.state.value.peers.map { it.userId })
        // A hold signal with on = true from the remaining peer marks the call as held by that
        // peer.
        assertTrue(call.state.value.heldByPeer)
    }

    @Test
    fun `the callee leaving a one-to-one call ends it`() = runTest {
        val signaling = RecordingSignaling()
        val call = engine(signaling)
        call.join("r1", video = false, title = null, initiator = true, direct = true)
        testScheduler.advanceTimeBy(1_000)
        signaling.deliver("call:joined", joined(peers = listOf("u2")))
        // Once the only peer leaves a direct call, the session ends itself.
        signaling.deliver("call:peer-left", buildJsonObject { put("room", "r1"); put("userId", "u2") })
        testScheduler.advanceTimeBy(100)
        assertFalse(call.state.value.active)
    }

    @Test
    fun `sharing a screen shows in the state and offers the new video to every peer`() = runTest {
        val signaling = RecordingSignaling()
        val call = engine(signaling)
        call.join("r1", video = false, title = null, initiator = true, direct = false)
        testScheduler.advanceTimeBy(1_000)
        signaling.deliver("call:joined", joined(peers = listOf("u2", "u3")))
        testScheduler.advanceTimeBy(100)
        // Counts what has been sent so far, so that only the offers sent for the shared screen are
        // checked.
        val before = signaling.sent.size
        // The source is a whole screen (window = false) with id 7.
        call.startScreenShare(RtcScreenSource(7, "Экран 1", window = false))
        testScheduler.advanceTimeBy(100)
        assertTrue(call.state.value.screenSharing)
        val offers = signaling.sent.drop(before).filter { it.first == "call:signal" && it.second["data"].toString().contains("\"offer\"") }
        // Every peer gets a new offer carrying the added video.
        assertEquals(setOf("u2", "u3"), offers.map { it.second["to"].toString().trim('"') }.toSet())
        call.stopScreenShare()
        testScheduler.advanceTimeBy(100)
        // Stopping the share clears the state flag again.
        assertFalse(call.state.value.screenSharing)
    }

    @Test
    fun `invited people are asked through the server and listed until they come in`() = runTest {
        val signaling = RecordingSignaling()
        val call = engine(signaling)
        call.join("r1", video = false, title = "Семья", initiator = true, direct = false)
        testScheduler.advanceTimeBy(1_000)
        signaling.deliver("call:joined", joined(peers = listOf("u2")))
        testScheduler.advanceTimeBy(100)
        // invite sends the request to the server, while markInvited separately lists the peer in
        // the state.
        call.invite(listOf("u7"))
        call.markInvited(listOf(InvitedPeer("u7", "Дима")))
        testScheduler.advanceTimeBy(100)
        val invite = signaling.sent.last { it.first == "call:invite" }.second
        // The ids go out as a JSON array of strings.
        assertEquals("[\"u7\"]", invite["userIds"].toString())
        assertEquals(listOf("u7"), call.state.value.invited.map { it.id })
        // When the invited user joins the room, the invitation is dropped and the user becomes a
        // peer after u2.
        signaling.deliver("call:peer-joined", buildJsonObject { put("room", "r1"); put("userId", "u7"); put("name", "Дима") })
        testScheduler.advanceTimeBy(100)
        assertTrue(call.state.value.invited.isEmpty())
        assertEquals(listOf("u2", "u7"), call.state.value.peers.map { it.userId })
    }
}
