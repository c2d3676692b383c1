/*
 * Records through JavaSoundRecorderEngine in real time with one pause, then reads the written
 * file. It checks the 44-byte WAV header against the file's own size and the reported duration
 * against the time measured around the calls. The calls go start, pause, resume, stop, release,
 * and the file and the duration are read only after release.
 */
package ru.garsario.garsario.feature.chats.ui.media.voice

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/**
 * The recorder engine over the capture line Java Sound offers; on a machine without a microphone
 * the test command puts the stand-in one (stubs/microphone) on the class path.
 */
class JavaSoundRecorderEngineTest {
    @Test
    fun `a recording becomes a WAV file whose header counts the PCM it holds, pauses left out`() {
        val file = Files.createTempDirectory("rec").resolve("voice.wav").toFile()
        val engine = JavaSoundRecorderEngine()
        val started = System.nanoTime()
        engine.start(file, 60_000) {}
        Thread.sleep(300)
        // After 300 ms of capture the engine must report a level above zero.
        assertTrue(engine.maxAmplitude() > 0, "the line delivers sound")
        engine.pause()
        val paused = System.nanoTime()
        Thread.sleep(200)
        engine.resume()
        val resumed = System.nanoTime()
        Thread.sleep(200)
        engine.stop()
        // the time it ran as measured here, since a busy machine sleeps longer than asked
        val running = (paused - started + System.nanoTime() - resumed) / 1_000_000
        engine.release()
        val bytes = file.readBytes()
        // WAV fields are little-endian, so the header buffer is read in that order.
        val header = ByteBuffer.wrap(bytes, 0, 44).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals("RIFF", String(bytes, 0, 4))
        // The RIFF size at offset 4 is the whole file minus the 8 bytes of the tag and the size
        // field.
        assertEquals(bytes.size - 8, header.getInt(4))
        // The data size at offset 40 is everything after the 44-byte header.
        assertEquals(bytes.size - 44, header.getInt(40))
        val ms = engine.recordedDurationMs()
        // The recorded time may fall up to 250 ms short of the measured time or run up to 100 ms
        // past it.
        assertTrue(ms in running - 250..running + 100, "the $running ms it ran recorded, not the pause: $ms ms")
    }
}
