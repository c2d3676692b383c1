/*
 * Runs the WebRTC backend against the machine's real audio devices. It picks the last listed
 * microphone, checks the selection both live and in a fresh backend, then restores the earlier
 * choice.
 */
package ru.garsario.garsario.core.calls.devices

import java.nio.file.Files
import java.time.LocalTime
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import ru.garsario.garsario.core.calls.engine.WebRtcBackend
import ru.garsario.garsario.core.calls.log.CallLog

/**
 * Job: choosing the microphone, speaker and camera, kept in the "call_devices" prefs. Uses the
 * machine's devices (the virtual microphone of stubs/calls/virtual-devices.sh where there is none).
 */
class CallDevicesTest {
    /**
     * The call log writes into a new temp directory and runs on its own IO scope.
     */
    private val log = CallLog({ listOf(Files.createTempDirectory("calls-log").toFile()) }, CoroutineScope(SupervisorJob()), Dispatchers.IO, { LocalTime.now() }, {})

    @Test
    fun `a chosen microphone is listed, selected and remembered by the next start`() = runBlocking<Unit> {
        val backend = WebRtcBackend(log)
        val mics = backend.microphones()
        assertTrue(mics.isNotEmpty(), "no microphone: run stubs/calls/virtual-devices.sh first")
        // Keeps the current choice so the finally block can put the machine's prefs back.
        val previous = backend.selected.value
        try {
            backend.selectMicrophone(mics.last().id)
            assertEquals(mics.last().id, backend.selected.value.microphoneId)
            // A new backend instance reads the selection from the saved prefs, which proves it was
            // persisted.
            assertEquals(mics.last().id, WebRtcBackend(log).selected.value.microphoneId)
        } finally {
            backend.selectMicrophone(previous.microphoneId)
        }
    }
}
