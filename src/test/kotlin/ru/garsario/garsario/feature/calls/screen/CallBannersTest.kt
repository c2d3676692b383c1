/*
 * Checks netBanner, which picks the call screen's network banner from the engine state and the mic
 * state, with the last flag passed as false in every case.
 */
package ru.garsario.garsario.feature.calls.screen

import kotlin.test.assertEquals
import kotlin.test.assertNull
import org.junit.jupiter.api.Test
import ru.garsario.garsario.core.calls.engine.CallEngineState
import ru.garsario.garsario.core.calls.engine.CallPhase
import ru.garsario.garsario.core.calls.mic.MicState

/** Job: the call screen's banner when the server can't be reached, before and during the talk. */
class CallBannersTest {
    @Test
    fun `without the server a call can't start, and a talk goes on under a reconnecting banner`() {
        val mic = MicState()
        // An initiator's call that the server has not yet acknowledged cannot start. Once the call
        // is acknowledged and talking, the banner becomes Disconnected, and live signaling clears
        // it to null.
        assertEquals(NetBanner.Blocked(CallOperation.START), netBanner(CallEngineState(active = true, initiator = true), mic, false))
        val talking = CallEngineState(active = true, serverAcked = true, phase = CallPhase.Talking)
        assertEquals(NetBanner.Disconnected, netBanner(talking, mic, false))
        assertNull(netBanner(talking.copy(signalingAlive = true), mic, false))
    }
}
