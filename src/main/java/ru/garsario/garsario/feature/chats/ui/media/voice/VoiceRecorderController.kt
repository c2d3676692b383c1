package ru.garsario.garsario.feature.chats.ui.media.voice

import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.garsario.garsario.core.platform.MediaTool
import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.feature.chats.ui.media.MediaRules
import ru.garsario.garsario.feature.chats.ui.media.MediaTexts
import ru.garsario.garsario.feature.chats.ui.media.VoiceRecorderState

/**
 * Drives one voice recording for [state]: starts the engine into a WAV in the outbox directory,
 * samples its level for the live waveform and timer, pauses and resumes it, and on send encodes
 * the file to `voice.m4a` and hands the attachment to [onRecorded]. A recording shorter than
 * [MediaRules.MIN_VOICE_MS] is dropped; one that reaches [MediaRules.MAX_VOICE_MS] is sent.
 */
class VoiceRecorderController internal constructor(
    private val state: VoiceRecorderState,
    private val scope: CoroutineScope,
    private val createEngine: () -> RecorderEngine,
    private val outboxDir: () -> File,
    internal val stash: (String, String) -> String,
) {
    var onRecorded: (Attachment) -> Unit = {}
    var onError: (String) -> Unit = {}

    private var engine: RecorderEngine? = null
    private var file: File? = null
    private var sampler: Job? = null
    private val levels = ArrayList<Double>()

    fun start() {
        if (engine != null) return
        val next = createEngine()
        val target = File(outboxDir(), "voice-${System.currentTimeMillis()}.wav")
        try {
            // The length cap ends the recording on the engine's thread; sending goes back to the
            // controller's scope.
            next.start(target, MediaRules.MAX_VOICE_MS) { scope.launch { stopAndSend() } }
        } catch (e: Exception) {
            runCatching { next.release() }
            target.delete()
            onError(MediaTexts.error("микрофон недоступен"))
            return
        }
        engine = next
        file = target
        levels.clear()
        state.elapsedMs = 0
        state.liveWaveform = emptyList()
        state.paused = false
        state.recording = true
        sampler = scope.launch {
            while (isActive) {
                delay(MediaRules.AMPLITUDE_PERIOD_MS)
                val running = engine ?: break
                state.elapsedMs = running.recordedDurationMs()
                if (!state.paused) {
                    levels += MediaRules.normalizeAmplitude(running.maxAmplitude())
                    state.liveWaveform = levels.takeLast(LIVE_BARS)
                }
            }
        }
    }

    fun togglePause() {
        val running = engine ?: return
        if (state.paused) running.resume() else running.pause()
        state.paused = !state.paused
    }

    /** Throws the recording away. */
    fun cancel() {
        val running = engine ?: return
        val recorded = file
        finish()
        runCatching { running.release() }
        recorded?.delete()
    }

    /** Ends the recording and sends it, unless it is too short to mean anything. */
    fun stopAndSend() {
        val running = engine ?: return
        val recorded = file ?: return
        val wave = MediaRules.downsampleWaveform(levels.toList()) ?: emptyList()
        finish()
        scope.launch {
            val ms = Ref.LongRef()
            try {
                withContext(Dispatchers.IO) {
                    running.stop()
                    ms.element = running.recordedDurationMs()
                }
            } catch (e: CancellationException) {
                recorded.delete()
                throw e
            } catch (e: Exception) {
                recorded.delete()
                onError(MediaTexts.error("запись не получилась, попробуйте ещё раз"))
                return@launch
            } finally {
                runCatching { running.release() }
            }
            if (ms.element < MediaRules.MIN_VOICE_MS) {
                recorded.delete()
                return@launch
            }
            stopAndSendVoice(recorded, ms, wave)
        }
    }

    /** Encodes the recorded WAV as the AAC voice note. */
    internal suspend fun encode(src: File, out: File) {
        MediaTool.audio(src, out, MediaRules.VOICE_BITRATE / 1000, MediaRules.VOICE_SAMPLE_RATE)
    }

    fun dispose() = cancel()

    private fun finish() {
        sampler?.cancel()
        sampler = null
        engine = null
        file = null
        state.recording = false
        state.paused = false
        state.liveWaveform = emptyList()
    }

    private companion object {
        const val LIVE_BARS = 64
    }
}
