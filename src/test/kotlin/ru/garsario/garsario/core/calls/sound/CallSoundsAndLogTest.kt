/*
 * Checks that each call tone asks the sound loader for its own .wav file. Also checks that CallLog
 * writes timestamped lines to a file in its directory and that tail returns only the newest ones.
 */
package ru.garsario.garsario.core.calls.sound

import java.nio.file.Files
import java.time.LocalTime
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import ru.garsario.garsario.core.calls.log.CallLog

/** Job: call sounds from their .wav files, and the call diagnostic log the settings screen shows. */
class CallSoundsAndLogTest {
    @Test
    fun `connect, busy, end and ringback play their own files`() {
        val asked = mutableListOf<String>()
        val executor = Executors.newSingleThreadScheduledExecutor()
        // The loader records the requested name and returns null, so the test needs no audio
        // files.
        val sounds = CallSounds(executor) { name -> asked += name; null }
        sounds.connectTone()
        sounds.busyTone()
        sounds.hangupTone()
        sounds.ringbackStart()
        // A single-thread executor runs tasks in submission order, so waiting on this empty task
        // waits for every tone queued before it.
        executor.submit {}.get(5, TimeUnit.SECONDS)
        assertEquals(listOf("call_connect.wav", "call_busy.wav", "call_end.wav", "call_ringback.wav"), asked)
        executor.shutdownNow()
    }

    @Test
    fun `the diagnostic log keeps the newest lines for the settings screen`() = runBlocking<Unit> {
        val dir = Files.createTempDirectory("calls-log").toFile()
        // The clock is fixed at noon, so every line carries the same 12:00:00.000 stamp.
        val log = CallLog({ listOf(dir) }, CoroutineScope(SupervisorJob()), Dispatchers.IO, { LocalTime.of(12, 0) }, {})
        repeat(5) { log.add("строка $it") }
        log.flush()
        // Five lines were written, so the last three are строка 2 to 4 and строка 0 is left out.
        val tail = log.tail(3)
        assertTrue(tail.trimEnd().endsWith("12:00:00.000 строка 4"))
        assertTrue("строка 0" !in tail)
        assertTrue(dir.resolve(CallLog.FILE_NAME).exists())
    }
}
