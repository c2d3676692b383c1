/*
 * Drives ConnectivityStatus on virtual time with a fake socket, a settable network snapshot and a
 * probe that always reports the server unreachable. The test checks how the status moves from
 * Online through Reconnecting and NoServer, back to Online, and then to NoInternet.
 */
package ru.garsario.garsario.core.net

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import ru.garsario.garsario.core.realtime.SocketConnectionState

class ConnectivityStatusTest {
    /**
     * isConnected reads up, and connectionChanges has one buffered slot, so tryEmit succeeds even
     * when no collector is suspended.
     */
    private class Socket : SocketConnectionState {
        var up = false
        override val connectionChanges = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
        override fun isConnected() = up
    }

    @Test
    fun `status follows the network, the socket and repeated failed probes`() = runTest {
        val network = MutableStateFlow(NetworkSnapshot("route", present = true, validated = true))
        val socket = Socket()
        var probes = 0
        val status = ConnectivityStatus(
            netKinds = { emptyFlow() },
            currentNetKind = { NetKind.None },
            socket = socket,
            scope = backgroundScope,
            timeSource = testScheduler.timeSource,
            networkSnapshots = { network },
            currentNetworkSnapshot = { network.value },
            probe = { probes++; ProbeResult.Unreachable },
        )
        status.start()

        // A lost socket shows only after the 3 s grace period.
        advanceTimeBy(2_500)
        assertEquals(NetStatus.Online, status.status.value)
        advanceTimeBy(2_000)
        assertEquals(NetStatus.Reconnecting, status.status.value)
        // Two unreachable probes 20 s apart, on a validated network, mean the server is down.
        advanceTimeBy(20_000)
        // By 24.5 s of virtual time (2.5 + 2 + 20) the probe has run exactly twice.
        assertEquals(2, probes)
        assertEquals(NetStatus.NoServer, status.status.value)

        socket.up = true
        socket.connectionChanges.tryEmit(Unit)
        // runCurrent runs the work the emission scheduled without moving the clock, so the return
        // to Online needs no wait.
        runCurrent()
        assertEquals(NetStatus.Online, status.status.value)

        network.value = NetworkSnapshot(present = false)
        // With the network gone, NoInternet shows within 4.5 s.
        advanceTimeBy(4_500)
        assertEquals(NetStatus.NoInternet, status.status.value)
        status.stop()
    }
}
