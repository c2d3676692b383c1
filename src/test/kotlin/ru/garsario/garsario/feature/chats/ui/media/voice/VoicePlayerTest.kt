/*
 * Builds a real voice note and plays it. The test synthesises one second of tone as 16-bit
 * little-endian PCM, wraps it in a WAV file with Java Sound, and has MediaTool.audio encode it
 * using the voice bitrate and sample rate from MediaRules. VoicePlayer then plays the file's URI
 * through a ChatPlayerCache. The test waits on the player's state flow, first for a known duration
 * with buffering done, then for a position above zero, and stops early whenever failedKey is set.
 * Player calls run on the swapped-in main executor.
 */
package ru.garsario.garsario.feature.chats.ui.media.voice

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import java.io.ByteArrayInputStream
import java.io.File
import java.nio.file.Files
import java.util.concurrent.Executors
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import kotlin.math.PI
import kotlin.math.sin
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import ru.garsario.garsario.core.platform.MediaTool
import ru.garsario.garsario.feature.chats.ui.media.MediaRules
import ru.garsario.garsario.feature.chats.ui.media.cache.ChatPlayerCache

/**
 * A voice note as the chat sends and plays it: AAC in .m4a, encoded as the recorder encodes it,
 * played from its file address. The test command puts the media stand-in (stubs/mediatool, ffmpeg)
 * first on PATH for this test, as the start command does.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class VoicePlayerTest {
    /**
     * Main is a real single thread, so the player's main-thread work runs while runBlocking blocks
     * the test thread.
     */
    private val main = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    private val dir: File = Files.createTempDirectory("voice").toFile()

    @BeforeTest fun setUp() = Dispatchers.setMain(main)

    @AfterTest fun tearDown() {
        Dispatchers.resetMain()
        main.close()
        dir.deleteRecursively()
    }

    @Test
    fun `a recorded AAC note is converted and plays`() = runBlocking {
        // one second of a 440 Hz tone, 16-bit mono at 16 kHz
        val pcm = ByteArray(32_000).also { bytes ->
            for (i in 0 until 16_000) {
                // An amplitude of 8 000 stays well inside the signed 16-bit range.
                val sample = (sin(2 * PI * 440 * i / 16_000) * 8_000).toInt()
                // Low byte first, then the high byte: little-endian, matching the false big-endian
                // flag in the AudioFormat below.
                bytes[2 * i] = sample.toByte()
                bytes[2 * i + 1] = (sample shr 8).toByte()
            }
        }
        val wav = File(dir, "voice.wav")
        // A length of 16 000 frames at 2 bytes a frame covers all 32 000 bytes.
        AudioSystem.write(AudioInputStream(ByteArrayInputStream(pcm), AudioFormat(16_000f, 16, 1, true, false), 16_000),
            AudioFileFormat.Type.WAVE, wav)
        val note = File(dir, "voice.m4a")
        MediaTool.audio(wav, note, MediaRules.VOICE_BITRATE / 1000, MediaRules.VOICE_SAMPLE_RATE)

        val player = VoicePlayer(ChatPlayerCache(OkHttpClient(), File(dir, "cache")))
        // createUnsafe skips the registry's main-thread checks. The owner's lifecycle getter
        // throws, so the test fails loudly if anything reads it.
        val lifecycle = LifecycleRegistry.createUnsafe(object : LifecycleOwner {
            override val lifecycle get() = throw UnsupportedOperationException()
        })
        // Called on the main executor, like stop at the end.
        withContext(main) { player.toggle("m1", note.toURI().toString(), lifecycle) }
        // Either outcome ends the wait, so a failed conversion shows up as a failedKey rather than
        // as a 30 s timeout.
        val started = withTimeout(30_000) { player.state.first { it.failedKey != null || it.durationMs > 0 && !it.buffering } }
        assertNull(started.failedKey, "the note is converted and opened")
        assertTrue(started.playing)
        // The one-second tone must report between 950 and 1 100 ms.
        assertTrue(started.durationMs in 950..1_100, "${started.durationMs} ms")
        // A position above zero shows that playback advanced, not only that the file opened.
        val playing = withTimeout(10_000) { player.state.first { it.failedKey != null || it.positionMs > 0 } }
        assertNull(playing.failedKey, "the converted note plays")
        withContext(main) { player.stop() }
    }
}
