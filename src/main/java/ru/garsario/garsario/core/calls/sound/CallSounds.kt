package ru.garsario.garsario.core.calls.sound

import java.io.BufferedInputStream
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.Clip
import ru.garsario.garsario.core.calls.engine.CallSoundControl
import ru.garsario.garsario.core.log.Log

/**
 * Call audio over the JDK's own [javax.sound.sampled] on a dedicated thread: callers play and
 * stop nothing themselves, all sound methods return immediately.
 *
 * Files live in `resources/sounds/`; the ringtone and the lost beep are generated in code.
 */
@Singleton
class CallSounds(
    private val executor: ScheduledExecutorService,
    /**
     * The *.wav reading (`null` - from resources); returns `null` for a file that failed to
     * load, which plays as silence.
     */
    private val loadWav: ((String) -> Clip?)? = null,
) : CallSoundControl {
    /** Default: a single daemon thread for sound. */
    @Inject
    constructor() : this(
        Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "xion-call-sound").apply { isDaemon = true }
        },
    )

    // -- The executor-thread state (all writes and reads here, serialized) --
    private var ringtone: Clip? = null
    private var ringGuard: ScheduledFuture<*>? = null

    private var ringback: Clip? = null
    private var ringbackGuard: ScheduledFuture<*>? = null
    // Cancel of the ringback guard loses to a task already running: generation makes a
    // delayed timer from a previous outgoing call not kill a new one.
    private var ringbackGeneration = 0L

    private var oneShot: Clip? = null

    private var lostBeep: Clip? = null
    private var lostCycle: ScheduledFuture<*>? = null
    private var lostGuard: ScheduledFuture<*>? = null

    /** Schedule work or swallow it silently: sound without an executor is mute, not a crash. */
    private fun onSound(block: () -> Unit) {
        try {
            // Every state change below runs as a task on this executor, so the fields above go
            // unlocked; that holds only while the executor runs one task at a time, as the default
            // single thread does.
            executor.execute {
                safe(block)
            }
        } catch (_: Throwable) {
            // Executor already shut down: a tone is not worth a failure.
        }
    }

    private fun later(
        ms: Long,
        block: () -> Unit,
    ): ScheduledFuture<*>? =
        try {
            // Returns null when the executor rejects the task; every caller stores it and cancels
            // it through `?.`, so a missing guard only means no automatic stop.
            executor.schedule({ safe(block) }, ms, TimeUnit.MILLISECONDS)
        } catch (_: Throwable) {
            // The executor is gone: no guard.
            null
        }

    /** Any sound failure is the same policy: the tone does not sound, the call does not die. */
    private inline fun safe(block: () -> Unit) {
        try {
            block()
        } catch (_: Throwable) {
        }
    }

    /**
     * A clip from the resources (or from [loadWav]): the stream is read into the clip and
     * closed. `null` on a missing/broken file (simply silence).
     */
    private fun wavClip(name: String): Clip? =
        try {
            if (loadWav != null) {
                loadWav.invoke(name)
            } else {
                val stream = javaClass.getResourceAsStream("/sounds/$name")
                // A missing resource becomes an exception through checkNotNull, is logged below
                // and yields null, the same as a broken file.
                AudioSystem
                    .getAudioInputStream(BufferedInputStream(checkNotNull(stream)))
                    .use { ais -> AudioSystem.getClip().also { clip -> clip.open(ais) } }
            }
        } catch (t: Throwable) {
            Log.w(TAG, "звук $name не загрузился: ${t.javaClass.simpleName}")
            null
        }

    /** A clip from a programmatically built tone buffer. */
    private fun pcmClip(pcm: ByteArray): Clip? =
        try {
            AudioSystem.getClip().also { clip ->
                clip.open(PCM_FORMAT, pcm, 0, pcm.size)
            }
        } catch (t: Throwable) {
            // A device that does not open a clip in this format is silence, not a failure.
            Log.w(TAG, "тон не открылся: ${t.javaClass.simpleName}")
            null
        }

    /**
     * Stop and close are wrapped separately so a stop that throws still lets the clip be closed.
     */
    private fun close(c: Clip?) {
        if (c == null) return
        safe { c.stop() }
        safe { c.close() }
    }

    // -- ringtone: the programmatic melody looped --

    fun ringtoneStart() =
        onSound {
            stopRingtoneNow()
            // If the clip cannot open, ringtone stays null and no guard is scheduled.
            val clip = pcmClip(ringtonePcm) ?: return@onSound
            clip.loop(Clip.LOOP_CONTINUOUSLY)
            ringtone = clip
            // Second rail: the melody stops after RING_MAX_MS even if no stop arrives.
            ringGuard = later(RING_MAX_MS) { stopRingtoneNow() }
        }

    fun ringtoneStop() = onSound { stopRingtoneNow() }

    private fun stopRingtoneNow() {
        // cancel(false) does not interrupt a guard that is already running; that guard only calls
        // this same method again.
        ringGuard?.cancel(false)
        ringGuard = null
        close(ringtone)
        ringtone = null
    }

    // -- ringback: a WAV looped, stopped by a guard after RINGBACK_MAX_MS if nobody stops it --

    override fun ringbackStart() =
        onSound {
            stopRingbackNow()
            // A broken file simply silences the ringback, the call does not hang.
            val clip = wavClip("call_ringback.wav")
            ringback = clip?.also { it.loop(Clip.LOOP_CONTINUOUSLY) }
            // Captured after stopRingbackNow has bumped the counter, so this guard matches only
            // the ringback started here.
            val generation = ringbackGeneration
            // No guard for a dead clip: there is nothing to stop.
            if (ringback != null) {
                ringbackGuard =
                    later(RINGBACK_MAX_MS) {
                        // Any later stop or start bumps the generation, so an older guard that
                        // still fires does nothing.
                        if (generation == ringbackGeneration) stopRingbackNow()
                    }
            }
        }

    override fun ringbackStop() = onSound { stopRingbackNow() }

    private fun stopRingbackNow() {
        // Bumped first so that any guard already handed out for the previous clip becomes stale,
        // even if the cancel below comes too late.
        ringbackGeneration++
        ringbackGuard?.cancel(false)
        ringbackGuard = null
        close(ringback)
        ringback = null
    }

    // -- one-shot WAV files (call_end / call_busy / call_connect) --

    private fun playOnce(name: String) {
        // A new one-shot cuts off the previous one instead of overlapping it.
        close(oneShot)
        // A broken file: no tone, nothing more.
        oneShot = wavClip(name)?.also { clip -> clip.start() }
    }

    // -- lost: one programmatic beep pair every [LOST_BEEP_PERIOD_MS], for at most [LOST_BEEP_MAX_MS] --

    override fun lostBeepStart() =
        onSound {
            // A start while beeping neither restarts the cycle nor extends the guard.
            if (lostBeep != null) return@onSound // already sounding
            val clip = pcmClip(lostBeepPcm) ?: return@onSound
            lostBeep = clip
            // The first tone at once, then every period.
            lostCycle =
                try {
                    // One period of lostBeepPcm is 120 + 180 + 120 = 420 ms, well inside the 4,000
                    // ms period, so each pair ends before the next one starts.
                    executor.scheduleAtFixedRate(
                        {
                            safe {
                                clip.stop()
                                // A clip that has played to its end must be rewound before start
                                // plays it again.
                                clip.framePosition = 0
                                clip.start()
                            }
                        },
                        0,
                        LOST_BEEP_PERIOD_MS,
                        TimeUnit.MILLISECONDS,
                    )
                } catch (_: Throwable) {
                    // Without a cycle the clip is held but never sounds; the guard or a stop still
                    // closes it.
                    null
                }
            // Second rail: the beep stops after LOST_BEEP_MAX_MS even if no stop arrives.
            lostGuard = later(LOST_BEEP_MAX_MS) { stopLostBeepNow() }
        }

    override fun lostBeepStop() = onSound { stopLostBeepNow() }

    private fun stopLostBeepNow() {
        lostCycle?.cancel(false)
        lostCycle = null
        lostGuard?.cancel(false)
        lostGuard = null
        close(lostBeep)
        lostBeep = null
    }

    // -- One-shot tones: stop the looped layers they replace and play a WAV --

    override fun hangupTone() =
        onSound {
            stopRingbackNow()
            stopRingtoneNow()
            stopLostBeepNow()
            playOnce("call_end.wav")
        }

    override fun connectTone() =
        onSound {
            // Only the ringback is replaced; a ringtone or lost beep keeps sounding.
            stopRingbackNow()
            playOnce("call_connect.wav")
        }

    override fun busyTone() =
        onSound {
            stopRingbackNow()
            stopRingtoneNow()
            stopLostBeepNow()
            playOnce("call_busy.wav")
        }

    /** For shutdown: stops every sound, on the sound thread. */
    fun stopAll() =
        onSound {
            stopRingtoneNow()
            stopRingbackNow()
            stopLostBeepNow()
            // stopAll also cuts a one-shot in progress, which the other stop paths leave to
            // finish.
            close(oneShot)
            oneShot = null
        }

    companion object {
        const val TAG = "XionCallSound"

        // Generated tones: mono 16-bit @ 44100 little-endian PCM.
        private const val RATE = 44100f
        /**
         * It must match PcmBuilder output (44100 Hz, 16-bit, mono, signed little-endian), or the
         * generated bytes play at the wrong pitch or as noise.
         */
        val PCM_FORMAT = AudioFormat(RATE, 16, 1, /* signed = */ true, /* bigEndian = */ false)
        const val RING_MAX_MS = 60_000L
        const val RINGBACK_MAX_MS = 65_000L
        const val LOST_BEEP_MS = 120
        const val LOST_BEEP_GAP_MS = 180
        const val LOST_BEEP_PERIOD_MS = 4_000L
        const val LOST_BEEP_MAX_MS = 120_000L

        /** Two beeps (440 and 620 Hz), one period of the train. */
        val lostBeepPcm: ByteArray by lazy {
            PcmBuilder()
                .apply {
                    // 120 ms is 5292 frames and 180 ms is 7938 frames, so one pair is 18522
                    // frames, or 37044 bytes.
                    tone(440.0, LOST_BEEP_MS, 0.28)
                    silence(LOST_BEEP_GAP_MS)
                    tone(620.0, LOST_BEEP_MS, 0.28)
                }.bytes()
        }

        /**
         * The programmatic incoming-call melody: two bars of four ascending bell notes and a
         * pause, for the looped clip.
         */
        val ringtonePcm: ByteArray by lazy {
            val b = PcmBuilder()
            val part = doubleArrayOf(659.25, 783.99, 987.77, 1318.51)
            repeat(2) {
                // One bar is 4 × 6615 + 5292 frames; two bars plus the 70560-frame pause make
                // 134064 frames, about 3.04 s per loop.
                for (f in part) b.bell(f, 150, 0.33)
                b.silence(120)
            }
            b.silence(1600)
            b.bytes()
        }
    }
}
