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
class SfuWire136Test {
    private val scope = SfuScope136("room-1", "call-1", UUID.randomUUID().toString(), UUID.randomUUID().toString())
    private fun head(extra: String) =
        """{"v":1,"room":"room-1","callId":"call-1","clientJoinAttemptId":"${scope.clientJoinAttemptId}","generation":"${scope.generation}",$extra}"""

    @Test
    fun `a subscriber offer keeps its streams by mid in order`() {
        val event = SfuWire136.event(head("""
            "event":"subscriber-offer","revision":3,"jsep":{"type":"offer","sdp":"v=0 x"},
            "streams":[{"mid":"a1","userId":"u2","source":"audio"},{"mid":"v1","userId":"u2","source":"camera"}]"""), scope)
        val offer = (event as SfuWireEvent136.Media).event as SfuEvent136.SubscriberOffer
        assertEquals(3, offer.revision)
        assertEquals(listOf("a1", "v1"), offer.mids.keys.toList())
        assertEquals(SfuTrackBinding136("u2", SfuSource136.Camera), offer.mids["v1"])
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
            val e = assertFailsWith<SfuWireException136>(bad) { SfuWire136.event(bad, scope) }
            assertFalse(e.scopeMismatch)
        }
    }

    @Test
    fun `an event of another join attempt is a scope mismatch`() {
        val other = head(""""event":"ack"""").replace(scope.generation, UUID.randomUUID().toString())
        assertTrue(assertFailsWith<SfuWireException136> { SfuWire136.event(other, scope) }.scopeMismatch)
    }

    @Test
    fun `closed codes and topology descriptors are read`() {
        val closed = SfuWire136.event(head(""""event":"closed","code":"capacity_busy136""""), scope) as SfuWireEvent136.Media
        assertEquals(SfuClosedCode136.CapacityBusy, closed.closedCode)
        val topology = SfuWire136.topology(head(""""kind":"janus"""").replace(""""room":"room-1",""", """"room":"room-1",""") , "room-1", "call-1", scope.clientJoinAttemptId)
        assertEquals(SfuTopologyKind136.Janus, topology.kind)
    }

    @Test
    fun `requests carry the scope and encode candidates with explicit nulls`() {
        val request = SfuWire136.request(scope, SfuCommand136.Candidate(SfuRole136.Subscriber, RtcCandidate("candidate:1 1 udp 1 127.0.0.1 9 typ host", null, 0)))
        assertEquals("candidate", request["op"]!!.jsonPrimitive.content)
        assertEquals("subscriber", request["transport"]!!.jsonPrimitive.content)
        assertEquals("null", request["candidate"]!!.jsonObject["sdpMid"].toString())
        assertEquals(JsonPrimitive(scope.generation), request["generation"])
        assertFailsWith<SfuWireException136> { SfuWire136.request(scope, SfuCommand136.Source(SfuVideoSource136.Camera, false, true, unmuteRevision = 2)) }
    }
}
