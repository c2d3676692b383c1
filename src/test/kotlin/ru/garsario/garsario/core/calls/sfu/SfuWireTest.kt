/*
 * Checks the SFU wire codec against an SfuScope. SfuWire.event parses a server JSON envelope,
 * SfuWire.topology reads a topology descriptor, and SfuWire.request builds the outgoing JSON for
 * an SfuCommand. Every event goes through head, so the envelope always matches the scope and only
 * the event fields vary. A bad input fails as a protocol error, or as a scope mismatch when the
 * envelope names another join attempt.
 */
package ru.garsario.garsario.core.calls.sfu

import java.util.UUID
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Test
import ru.garsario.garsario.core.calls.engine.RtcCandidate

/** The SFU wire format: strict parsing of server events and the requests the client sends. */
class SfuWireTest {
    /**
     * Random join attempt and generation ids differ from each other and from every literal in the
     * tests, so a string replace can change one of them alone.
     */
    private val scope = SfuScope("room-1", "call-1", UUID.randomUUID().toString(), UUID.randomUUID().toString())
    private fun head(extra: String) =
        """{"v":1,"room":"room-1","callId":"call-1","clientJoinAttemptId":"${scope.clientJoinAttemptId}","generation":"${scope.generation}",$extra}"""

    @Test
    fun `a subscriber offer keeps its streams by mid in order`() {
        val event = SfuWire.event(head("""
            "event":"subscriber-offer","revision":3,"jsep":{"type":"offer","sdp":"v=0 x"},
            "streams":[{"mid":"a1","userId":"u2","source":"audio"},{"mid":"v1","userId":"u2","source":"camera"}]"""), scope)
        // A parsed event arrives wrapped in SfuWireEvent.Media, and the inner SfuEvent is the
        // offer itself.
        val offer = (event as SfuWireEvent.Media).event as SfuEvent.SubscriberOffer
        assertEquals(3, offer.revision)
        // The map keeps the order of the streams array, a1 before v1, and binds each mid to its
        // user and source.
        assertEquals(listOf("a1", "v1"), offer.mids.keys.toList())
        assertEquals(SfuTrackBinding("u2", SfuSource.Camera), offer.mids["v1"])
    }

    @Test
    fun `unknown keys, repeated keys, wrong types and bad sdp are protocol errors`() {
        for (bad in listOf(
            head(""""event":"ack","extra":1"""),
            head(""""event":"ack","event":"ack""""),
            head(""""event":"publisher-answer","jsep":{"type":"answer","sdp":"x=0"}"""),
            head(""""event":"closed","code":"gone"""),
            head(""""event":"candidate","transport":"publisher","completed":"true""""),
        )) {
            // Each envelope is otherwise in scope, so the exception must report a protocol error
            // and never a scope mismatch.
            val e = assertFailsWith<SfuWireException>(bad) { SfuWire.event(bad, scope) }
            assertFalse(e.scopeMismatch)
        }
    }

    @Test
    fun `an event of another join attempt is a scope mismatch`() {
        // Only the generation differs from the scope, and that is enough to mark the event as
        // another join attempt's.
        val other = head(""""event":"ack"""").replace(scope.generation, UUID.randomUUID().toString())
        assertTrue(assertFailsWith<SfuWireException> { SfuWire.event(other, scope) }.scopeMismatch)
    }

    @Test
    fun `closed codes and topology descriptors are read`() {
        val closed = SfuWire.event(head(""""event":"closed","code":"capacity_busy136""""), scope) as SfuWireEvent.Media
        assertEquals(SfuClosedCode.CapacityBusy, closed.closedCode)
        // topology takes the expected room, call and join attempt ids as separate arguments rather
        // than the whole scope.
        val topology = SfuWire.topology(head(""""kind":"janus"""").replace(""""room":"room-1",""", """"room":"room-1",""") , "room-1", "call-1", scope.clientJoinAttemptId)
        assertEquals(SfuTopologyKind.Janus, topology.kind)
    }

    @Test
    fun `requests carry the scope and encode candidates with explicit nulls`() {
        val request = SfuWire.request(scope, SfuCommand.Candidate(SfuRole.Subscriber, RtcCandidate("candidate:1 1 udp 1 127.0.0.1 9 typ host", null, 0)))
        assertEquals("candidate", request["op"]!!.jsonPrimitive.content)
        assertEquals("subscriber", request["transport"]!!.jsonPrimitive.content)
        assertEquals("null", request["candidate"]!!.jsonObject["sdpMid"].toString())
        // The generation goes out as a JSON string equal to the scope's.
        assertEquals(JsonPrimitive(scope.generation), request["generation"])
        // This source command, with these flags and unmute revision, is refused while the request
        // is built, so nothing is produced to send.
        assertFailsWith<SfuWireException> { SfuWire.request(scope, SfuCommand.Source(SfuVideoSource.Camera, false, true, unmuteRevision = 2)) }
    }
}
