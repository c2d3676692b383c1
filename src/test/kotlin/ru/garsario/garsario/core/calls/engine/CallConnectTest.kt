/*
 * Connects two call engines through a local relay. The caller starts a minimized audio call and
 * waits for the server's acknowledgement, and the callee accepts. Both engines are expected to
 * reach Talking. When the caller hangs up, both must go inactive, with no error on the callee's
 * side. Each step waits on the engine's state flow under its own timeout.
 */
package ru.garsario.garsario.core.calls.engine

import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Test

/**
 * Job: an outgoing call starts, the callee accepts, WebRTC connects the two clients through a
 * socket.io relay on loopback (each over its own SocketService), and the call ends for both when
 * one hangs up. Needs a microphone: the virtual one of stubs/calls/virtual-devices.sh where the
 * machine has none.
 */
class CallConnectTest {
    @Test
    fun `an audio call connects two clients and ends for both when the caller hangs up`() = runBlocking<Unit> {
        val relay = CallTestRelay()
        val alice = relay.engine("alice")
        val bob = relay.engine("bob")

        alice.startCallMinimized("room-1", "Bob", video = false, direct = true)
        // The callee accepts only after the server acknowledged the call, so the room exists on
        // the relay.
        withTimeout(15_000) { alice.state.first { it.serverAcked } }
        bob.acceptIncoming("room-1", "Alice", video = false, direct = true)

        // Connecting media can be slow, so these waits allow thirty seconds.
        val talking = withTimeout(30_000) { alice.state.first { it.phase == CallPhase.Talking } }
        withTimeout(30_000) { bob.state.first { it.phase == CallPhase.Talking } }
        // The caller sees exactly one peer, the callee.
        assertEquals("bob", talking.peers.single().userId)
        assertEquals("room-1", talking.roomId)

        alice.hangUp()
        val ended = withTimeout(15_000) { bob.state.first { !it.active } }
        // A null lastError means the callee's call ended through the hang-up, not through a
        // failure.
        assertNull(ended.lastError)
        withTimeout(5_000) { alice.state.first { !it.active } }
        relay.close()
    }
}
