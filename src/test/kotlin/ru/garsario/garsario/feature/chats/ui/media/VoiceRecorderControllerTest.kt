/*
 * Tests VoiceRecorderController against a fake RecorderEngine that writes a small file, reports a
 * fixed duration and amplitude, and logs each call. The controller takes the state, the test's
 * background scope, an engine factory, a directory supplier and an upload function that here just
 * returns the path. Results arrive through onRecorded and onError. Setting state.controller links
 * the state's pause and cancel actions back to the controller.
 */
package ru.garsario.garsario.feature.chats.ui.media

import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.runTest
import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.feature.chats.ui.media.voice.RecorderEngine
import ru.garsario.garsario.feature.chats.ui.media.voice.VoiceRecorderController

/** The voice recorder's controller over an engine that records nothing but time. */
@OptIn(ExperimentalCoroutinesApi::class)
class VoiceRecorderControllerTest {
    /**
     * A fresh temp directory; each test checks it is empty at the end, to show recordings are
     * deleted.
     */
    private val dir: File = Files.createTempDirectory("voice").toFile()

    /**
     * durationMs is what the engine reports as the recorded length, and fail makes start throw.
     */
    private class Engine(var durationMs: Long = 0, val fail: Boolean = false) : RecorderEngine {
        val actions = mutableListOf<String>()
        override fun start(file: File, maxDurationMs: Long, onLimit: () -> Unit) {
            if (fail) error("нет микрофона")
            // A 44-byte file is written so there is a recording on disk to delete later.
            file.writeBytes(ByteArray(44)); actions += "start"
        }
        // A constant amplitude makes every level sample the same.
        override fun maxAmplitude() = 16_384
        override fun pause() { actions += "pause" }
        override fun resume() { actions += "resume" }
        override fun recordedDurationMs() = durationMs
        override fun stop() { actions += "stop" }
        override fun release() { actions += "release" }
    }

    @Test
    fun `a recording shows its level and time, pauses, and one shorter than the minimum is dropped`() = runTest {
        val state = VoiceRecorderState()
        val engine = Engine(durationMs = 300)
        val sent = mutableListOf<Attachment>()
        val controller = VoiceRecorderController(state, backgroundScope, { engine }, { dir }, { path, _ -> path })
        controller.onRecorded = { sent += it }
        state.controller = controller
        controller.start()
        assertTrue(state.recording)
        // Three amplitude periods plus 1 ms give three level samples. The elapsed time shown is
        // the engine's 300 ms.
        advanceTimeBy(MediaRules.AMPLITUDE_PERIOD_MS * 3 + 1)
        assertEquals(300, state.elapsedMs)
        assertEquals(3, state.liveWaveform.size)
        state.togglePause()
        assertTrue(state.paused)
        state.togglePause()
        // 300 ms is below the minimum length, so the recording is dropped instead of sent.
        controller.stopAndSend()
        // The engine stops on the IO threads; the rest comes back to the test's scheduler.
        withContext(Dispatchers.Default) { withTimeout(5_000) { while ("release" !in engine.actions) delay(5) } }
        // advanceUntilIdle runs the work the IO side queued back onto the test scheduler.
        advanceUntilIdle()
        assertFalse(state.recording)
        // Pause and resume reach the engine in order, and stopping releases the engine.
        assertEquals(listOf("start", "pause", "resume", "stop", "release"), engine.actions)
        assertTrue(sent.isEmpty())
        assertTrue(dir.listFiles().orEmpty().isEmpty(), "the short recording's file is removed")
    }

    @Test
    fun `a microphone that can't be opened is told, and a cancelled recording leaves no file`() = runTest {
        val state = VoiceRecorderState()
        val errors = mutableListOf<String>()
        val broken = VoiceRecorderController(state, backgroundScope, { Engine(fail = true) }, { dir }, { p, _ -> p })
        broken.onError = { errors += it }
        // The engine throws on start, so one error is reported and the state never enters
        // recording.
        broken.start()
        assertFalse(state.recording)
        assertEquals(1, errors.size)

        // At 5 000 ms the recording would be long enough, so it is the cancel alone that removes
        // the file.
        val engine = Engine(durationMs = 5_000)
        val controller = VoiceRecorderController(state, backgroundScope, { engine }, { dir }, { p, _ -> p })
        state.controller = controller
        controller.start()
        state.cancel()
        assertFalse(state.recording)
        // A cancelled recording only releases the engine, without stop, and its file is deleted.
        assertEquals(listOf("start", "release"), engine.actions)
        assertTrue(dir.listFiles().orEmpty().isEmpty())
    }
}
