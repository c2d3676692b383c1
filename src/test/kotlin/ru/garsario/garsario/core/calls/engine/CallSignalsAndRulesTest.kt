/*
 * Checks the pure parsing and rule helpers the call engine relies on, with no engine, socket or
 * clock running. Each test feeds literal JSON or SDP text straight into a parser or rule function
 * and compares the result. The expected values therefore pin the exact wire formats the engine
 * accepts and the texts it shows.
 */
package ru.garsario.garsario.core.calls.engine

import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.jupiter.api.Test
import ru.garsario.garsario.core.net.NetKind

/** Signal payload parsing, the ICE list, invitation epochs, phases and merge contexts. */
class CallSignalsAndRulesTest {
    /**
     * Throws if the text is not a JSON object, so every fixture passed here must be one.
     */
    private fun obj(text: String) = Json.parseToJsonElement(text).jsonObject

    @Test
    fun `candidates and invited peers are read leniently where the server may send numbers`() {
        // The line index arrives as the string "0" and is still read as 0, while the missing
        // sdpMid stays null.
        assertEquals(RtcCandidate("c", null, 0), CallSignals.parseCandidate(obj("""{"candidate":"c","sdpMLineIndex":"0"}""")))
        // Without a candidate field there is nothing to add, so the whole payload yields null.
        assertNull(CallSignals.parseCandidate(obj("""{"sdpMid":"0"}""")))
        // The entry with no userId and the bare string are skipped, so only two of the four
        // entries survive. The numeric id 42 comes back as the string "42", and the blank name is
        // replaced by the default participant name.
        val invited = CallSignals.invitedFrom(Json.parseToJsonElement("""[{"userId":42,"name":" "},{"name":"x"},"s",{"userId":"u","remainingMs":60000,"inviteRevision":"3"}]"""))
        assertEquals(listOf("42", "u"), invited.map { it.id })
        assertEquals("Участник", invited[0].name)
        assertNull(invited[1].remainingMs)
        assertNull(invited[1].inviteRevision)
    }

    @Test
    fun `an ICE list without a TURN relay or with a broken entry is refused whole`() {
        // A list with only STUN entries is refused, and so is the TURN entry on the next line,
        // which lacks its credential.
        assertNull(IceServers.parse(obj("""{"iceServers":[{"urls":"stun:a"}]}""")))
        assertNull(IceServers.parse(obj("""{"iceServers":[{"urls":["turn:a"],"username":"u"}]}""")))
        // One null entry spoils an otherwise valid list: the parser returns null for the whole
        // list rather than dropping that entry.
        assertNull(IceServers.parse(obj("""{"iceServers":[{"urls":"turn:a","username":"u","credential":"c"},null]}""")))
        // A single url string is wrapped into a one-element list, and the STUN entry keeps the
        // default username and credential.
        val ok = IceServers.parse(obj("""{"iceServers":[{"urls":"stun:a"},{"urls":["turn:a","turns:b"],"username":"u","credential":"c"}]}"""))
        assertEquals(listOf(IceServerSpec(listOf("stun:a")), IceServerSpec(listOf("turn:a", "turns:b"), "u", "c")), ok)
    }

    @Test
    fun `invitations — a stale revision cannot reopen, a newer one clears a decline`() {
        val invites = ConferenceInvitations()
        invites.update(InvitedPeer("u", "U", inviteRevision = 2), 0)
        // Declining the same revision twice reports true only the first time.
        assertTrue(invites.decline("u", 2, 10))
        assertFalse(invites.decline("u", 2, 20))
        // An update carrying the older revision 1 leaves the decline of revision 2 in place;
        // revision 3 then clears it.
        invites.update(InvitedPeer("u", "U", inviteRevision = 1), 30)
        assertTrue(invites.visible(30).single().declined)
        invites.update(InvitedPeer("u", "U", inviteRevision = 3), 40)
        assertFalse(invites.visible(40).single().declined)
        // After acceptance, a repeated update no longer lists the peer, yet the peer stays known.
        invites.accepted("u")
        invites.update(InvitedPeer("u", "U", inviteRevision = 3), 50)
        assertTrue(invites.visible(50).isEmpty())
        assertTrue(invites.knows("u"))
    }

    @Test
    fun `the phase puts talking first, then the server's answer, then the socket`() {
        // The flags are positional, as the engine passes them; with the first one true the result
        // is Talking even though another flag is also set.
        assertEquals(CallPhase.Talking, CallRules.computePhase(true, false, false, false, true, false, false))
        assertEquals(CallPhase.Reaching, CallRules.computePhase(false, false, false, true, true, false, false))
        // With only the second flag set the phase is NetLost. Adding the fourth and fifth turns it
        // into Ringing, and the third with the seventh into Recovering.
        assertEquals(CallPhase.NetLost, CallRules.computePhase(false, true, false, false, false, false, false))
        assertEquals(CallPhase.Ringing, CallRules.computePhase(false, true, false, true, true, false, false))
        assertEquals(CallPhase.Recovering, CallRules.computePhase(false, true, true, true, false, false, true))
        // NetKind.None chooses NoNetwork. On Wifi, with the third and fourth arguments null and
        // 5_000 last, the cause is NoServer.
        assertEquals(NetTroubleCause.NoNetwork, CallRules.netTroubleCause(4_000, NetKind.None, 1_000, 3_500, true, null))
        assertEquals(NetTroubleCause.NoServer, CallRules.netTroubleCause(10_000, NetKind.Wifi, null, null, false, 5_000))
        // Three names are joined with a comma and a conjunction before the last; all = false
        // selects the text that waits for the others.
        assertEquals("А, Б и В сейчас говорят по телефону — ждём остальных.", CallRules.busyText(listOf("А", "Б", "В"), all = false))
    }

    @Test
    fun `a merge context needs two different rooms and string ids`() {
        val context = CallMergeContext("q", "r1", "c1", "r2", "c2", "u")
        assertEquals(context, CallMergeContext.parse(context.json()))
        // A source and target in the same room are refused on parsing, even though the constructor
        // accepted them.
        assertNull(CallMergeContext.parse(CallMergeContext("q", "r1", "c1", "r1", "c2", "u").json()))
        // A numeric sourceCallId is refused, unlike the lenient candidate and invitation parsing
        // above.
        assertNull(CallMergeContext.parse(obj("""{"requestId":"q","sourceRoom":"r1","sourceCallId":1,"targetRoom":"r2","targetCallId":"c2","callerId":"u"}""")))
    }

    @Test
    fun `weak-net tuning rewrites only the opus audio section`() {
        // Two media sections with CRLF line ends; only the audio one carries the opus rtpmap and
        // fmtp lines.
        val sdp = "v=0\r\nm=audio 9 UDP 111\r\nc=IN IP4 0.0.0.0\r\nb=AS:30\r\na=rtpmap:111 opus/48000/2\r\na=fmtp:111 minptime=10\r\nm=video 9 UDP 96\r\nc=IN IP4 0.0.0.0\r\nb=AS:500"
        val tuned = tuneOpusForWeakNet(sdp, 40).split("\r\n")
        // The audio bandwidth of 30 is replaced by 56, while the video section's 500 is left
        // alone.
        assertTrue("b=AS:56" in tuned && "b=AS:30" !in tuned && "b=AS:500" in tuned)
        assertTrue("a=ptime:40" in tuned)
        // The existing minptime is kept, and the weak-net parameters are appended after it.
        assertEquals("a=fmtp:111 minptime=10;useinbandfec=1;usedtx=1;maxaveragebitrate=40000;stereo=0;cbr=0", tuned.first { it.startsWith("a=fmtp") })
        // With no audio section the text comes back unchanged, LF line ends included.
        assertEquals("v=0\nm=video 9", tuneOpusForWeakNet("v=0\nm=video 9", 20))
    }
}
