/*
 * Drives IncomingFunnel through offer, cancel and resolve, using a clock that the test moves by
 * hand, and checks the verdict each incoming call gets. A new call rings when no call is active
 * and waits when one is. A repeat of the same room and session is ignored. Cancels match by room
 * and session, and an empty string widens the match. A cancelled or resolved call stays ignored
 * even after the clock jumps ahead by a minute or less.
 */
package ru.garsario.garsario.feature.calls.incoming

import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import org.junit.jupiter.api.Test

/** Which incoming calls ring, wait behind a running call or are dropped, and how cancels match. */
class IncomingFunnelTest {
    private var now = 0L
    /**
     * CallSessions reads the mutable now through its lambda, so bumping now moves the funnel's
     * clock without any real waiting.
     */
    private val funnel = IncomingFunnel(CallSessions { now })
    /**
     * Every call is stamped with the current now, so a call built after a jump looks freshly
     * received rather than stale.
     */
    private fun call(room: String, id: String = "") = IncomingCall(room, id, "Аня", video = false, receivedAt = now)

    @Test
    fun `a call rings once, waits during a talk and stays dropped after its cancel`() {
        assertEquals(IncomingFunnel.Offer.Ring, funnel.offer(call("r1", "c1"), callActive = false))
        assertIs<IncomingFunnel.Offer.Ignored>(funnel.offer(call("r1", "c1"), callActive = false))
        assertEquals(IncomingFunnel.Offer.Waiting, funnel.offer(call("r2", "c2"), callActive = true))
        assertIs<IncomingFunnel.Offer.Ignored>(funnel.offer(call("r2", "c2"), callActive = true))
        assertEquals(listOf("c1"), funnel.cancel("r1", "c1").map { it.key })
        assertNull(funnel.top)
        // After sixty seconds, r1/c1 is offered again with no call active and is still ignored;
        // the earlier cancel still counts.
        now += 60_000
        assertIs<IncomingFunnel.Offer.Ignored>(funnel.offer(call("r1", "c1"), callActive = false))
    }

    @Test
    fun `a session cancel leaves other sessions of the room ringing, a room cancel takes them all`() {
        funnel.offer(call("r1", "c1"), false)
        funnel.offer(call("r1", "c2"), false)
        funnel.offer(call("r3"), false)
        assertEquals(listOf("c1"), funnel.cancel("r1", "c1").map { it.key })
        assertEquals("r3", funnel.top?.key)
        // With an empty session id only the room has to match, so c2 goes. On the next line an
        // empty room and an empty session match whatever is left, which is r3.
        assertEquals(listOf("c2"), funnel.cancel("r1", "").map { it.key })
        assertEquals(listOf("r3"), funnel.cancel("", "").map { it.key })
    }

    @Test
    fun `a resolved call is marked so a late repeat of it does not ring again`() {
        val c = call("r1", "c1")
        funnel.offer(c, false)
        // resolve hands back the same call. Fifty seconds later, an identical offer is ignored
        // instead of ringing again.
        assertEquals(c, funnel.resolve(c))
        now += 50_000
        assertIs<IncomingFunnel.Offer.Ignored>(funnel.offer(c, false))
    }
}
