/*
 * Plays one voice message at a time: a tap turns the source URL into a cached WAV file, or uses
 * the injected decode function instead. It reads the whole file into PCM on the worker dispatcher,
 * then opens a Java Sound Clip over that PCM from the requested position. Speed is applied by
 * opening the clip at a scaled sample rate, so every seek or speed change rebuilds the clip
 * through prepare. A generation counter, raised by release and prepare, lets late coroutine
 * results and clip STOP events see that they are stale and drop out. Opening and closing the
 * device run on the worker under deviceMutex, and a naturally finished clip starts the next item
 * of the bound sequence.
 */
package ru.garsario.garsario.feature.chats.ui.media.voice

import androidx.lifecycle.Lifecycle
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.Clip
import javax.sound.sampled.LineEvent
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.garsario.garsario.core.log.Log
import ru.garsario.garsario.core.platform.AppDirs
import ru.garsario.garsario.core.platform.KeyValuePrefs
import ru.garsario.garsario.feature.chats.ui.media.cache.ChatPlayerCache

/*
 * VoicePlayer — общий, один на процесс (@Singleton): держит не больше ОДНОГО
 * активного голосового одновременно — тронул другое, предыдущее остановилось.
 *
 * Цепочка: кэшируем по URL на диск → конвертируем в WAV → проигрываем. Состояние
 * (какое сообщение, играет/пауза, позиция, длительность) — наружу через [state].
 * Ошибка — [State.failedKey].
 */
@Singleton
class VoicePlayer internal constructor(
    private val cache: ChatPlayerCache,
    private val prefs: KeyValuePrefs,
    private val scope: CoroutineScope,
    private val worker: CoroutineDispatcher,
    internal val decode: (suspend (String) -> Pair<AudioFormat, ByteArray>)? = null,
    internal val newClip: () -> Clip = { AudioSystem.getClip() },
    internal val timings: VoiceTimings = VoiceTimings(),
) {
    // Production wiring: speed persists in the "voice_playback" prefs store, state changes run on
    // the main thread under a SupervisorJob so one failing coroutine does not cancel the others,
    // and blocking work goes to IO.
    @Inject constructor(cache: ChatPlayerCache) : this(
        cache = cache,
        prefs = AppDirs.prefs("voice_playback"),
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate),
        worker = Dispatchers.IO,
    )

    // key is null when idle; fail resets every field except failedKey and speed; positionMs is
    // source time in milliseconds whatever the playback speed.
    data class State(
        val key: String? = null,
        val playing: Boolean = false,
        val buffering: Boolean = false,
        val positionMs: Long = 0,
        val durationMs: Long = 0,
        val failedKey: String? = null,
        val speed: Double = 1.0,
        val source: VoiceSource? = null,
    )

    // The persisted speed passes through VoicePlaybackRules.speed before it becomes the initial
    // state.
    internal val _state = MutableStateFlow(State(speed = VoicePlaybackRules.speed(prefs.getFloat("speed", 1f).toDouble())))
    val state: StateFlow<State> = _state.asStateFlow()

    // Only prepare assigns the clip; closePlayback detaches it, so it is null while decoding,
    // while the clip is being rebuilt and while idle.
    internal var clip: Clip? = null
    // Every Clip open and close takes this lock, so a close never overlaps an open.
    internal val deviceMutex = Mutex()
    private var loading: Job? = null
    private var ticker: Job? = null
    private var sourcePcm: ByteArray? = null
    private var sourceFormat: AudioFormat? = null
    // Source position where the current clip's PCM begins; the clip's own position counts from
    // here at clipSpeed.
    private var offsetMs = 0L
    private var clipSpeed = 1.0
    // Raised by release and prepare; async work that captured an older value discards its result.
    private var generation = 0L
    // Seek requested before the PCM was decoded; start converts it to milliseconds once the real
    // duration is known.
    private var pendingSeekFraction: Double? = null
    private var sequenceToken: Any? = null
    private var sequenceItems: List<VoiceSequenceItem?> = emptyList()
    // Sequences registered per token, in insertion order; chooseSequence prefers the last one that
    // contains the key.
    private val candidates = LinkedHashMap<Any, List<VoiceSequenceItem?>>()
    private val receiptJobs = mutableSetOf<Job>()
    internal var accountEpoch = 0L
        private set
    private var playbackAllowed = true
    private var advancePending = false

    internal fun sequenceContains(key: String): Boolean = sequenceItems.any { it?.key == key }

    internal fun bindSequence(
        token: Any,
        lifecycle: Lifecycle,
        items: List<VoiceSequenceItem?>,
        focused: Boolean,
    ) {
        // Re-binding the active token swaps its items in place; if the current message is no
        // longer among them, playback stops.
        candidates[token] = items
        if (sequenceToken === token) {
            sequenceItems = items
            _state.value.key?.let { if (!sequenceContains(it)) stop() }
        }
    }

    internal fun unbindSequence(token: Any) {
        candidates.remove(token)
    }

    private fun chooseSequence(key: String) {
        // Insertion order decides: a token bound again keeps its original place, so the latest
        // first-registered matching sequence wins.
        val preferred = candidates.entries.lastOrNull { entry -> entry.value.any { it?.key == key } }
        if (preferred != null) {
            sequenceToken = preferred.key
            sequenceItems = preferred.value
        } else if (!sequenceContains(key)) {
            sequenceToken = null
            sequenceItems = emptyList()
        }
    }

    // Finished jobs are pruned on every call, so the set holds only jobs that clearAccount may
    // still need to cancel.
    internal fun receipt(block: suspend () -> Unit) {
        val job = scope.launch { block() }
        receiptJobs.removeAll { it.isCompleted }
        receiptJobs += job
    }

    // The epoch is raised first, then playback stops and every sequence and pending receipt job is
    // dropped.
    fun clearAccount() {
        accountEpoch++
        stop()
        candidates.clear()
        receiptJobs.forEach(Job::cancel)
        receiptJobs.clear()
    }

    fun pause() {
        if (!_state.value.playing) return
        val position = currentPosition()
        // playing is cleared before clip.stop(), so the STOP event that stop triggers fails
        // naturalEnd's check and does not advance.
        _state.update { it.copy(playing = false, positionMs = position) }
        clip?.stop()
    }

    fun toggleCurrent() {
        if (_state.value.key == null) return
        if (_state.value.playing) return pause()
        if (!playbackAllowed) return
        // With no clip yet (still decoding), only the intent flips; prepare starts the clip when
        // it is ready because it reads playing.
        _state.update { it.copy(playing = true) }
        clip?.let { playback ->
            if (playback.framePosition >= playback.frameLength - 1) playback.framePosition = 0
            playback.start()
            _state.value.key?.let(::actualStart)
        }
    }

    fun setPlaybackAllowed(allowed: Boolean) {
        playbackAllowed = allowed
        // Disallowing stops everything; allowing again does not resume anything.
        if (!allowed) stop()
    }

    private fun actualStart(key: String) {
        // Fires the onStarted callback of the matching sequence item, if one exists, each time
        // audio really begins.
        advancePending = false
        val item = sequenceItems.firstOrNull { it?.key == key }
        item?.onStarted?.invoke()
    }

    /** Срабатывает только на фактически закончившемся `clip` текущего запроса. */
    internal fun naturalEnd(completedClip: Clip, completedGeneration: Long) {
        // All four must hold: the event comes from the current clip, no rebuild happened since,
        // the user has not paused, and the clip truly reached its last frame. Seek, speed change,
        // pause and release therefore never count as an ending.
        val completion = clip === completedClip
            && generation == completedGeneration
            && _state.value.playing
            && completedClip.framePosition >= completedClip.frameLength - 1
        if (!completion) return
        val currentKey = _state.value.key
        // With playback disallowed or no next item from nextVoice, the player stops instead of
        // advancing.
        val next = currentKey.takeIf { playbackAllowed }?.let { nextVoice(sequenceItems, it) }
        if (next != null) {
            start(next.key, next.uri, startAtMs = 0L, automatic = true)
        } else {
            stop()
        }
    }

    fun cycleSpeed() {
        // Position is read before the speed changes because currentPosition converts using the
        // running clip's clipSpeed.
        val previousPosition = currentPosition()
        val newSpeed = VoicePlaybackRules.nextSpeed(_state.value.speed)
        _state.update { it.copy(speed = newSpeed, positionMs = previousPosition) }
        prefs.edit().putFloat("speed", newSpeed.toFloat()).apply()
        // Without decoded PCM the new speed only takes effect when start reaches prepare.
        if (_state.value.key != null && sourcePcm != null) prepare(previousPosition)
    }

    internal fun currentPosition(): Long {
        // Without a clip, the last published position is returned; otherwise clip milliseconds are
        // mapped back to source time from offsetMs and clipSpeed, with durationMs passed along.
        val playback = clip ?: return _state.value.positionMs
        return VoicePlaybackRules.sourcePosition(offsetMs, playback.microsecondPosition / 1000,
            clipSpeed, _state.value.durationMs)
    }

    fun toggle(key: String, uri: String, lifecycle: Lifecycle) {
        if (!playbackAllowed) return
        val clip = clip
        // Same message with a ready clip: pause or resume directly, without touching the source
        // again.
        if (_state.value.key == key && clip != null) {
            // уже готов — только паузу/возобновление, без повторного скачивания с сервера
            if (_state.value.playing) {
                clip.stop()
                _state.update { it.copy(playing = false, positionMs = currentPosition()) }
            } else {
                // Дошёл до конца — вернуть к началу, иначе «play» ничего не сделает и кнопка зависнет на паузе.
                if (clip.framePosition >= clip.frameLength - 1) clip.framePosition = 0
                clip.start()
                _state.update { it.copy(playing = true) }
                actualStart(key)
            }
            return
        }
        // While the same message is still loading, only the intended playing flag flips, and no
        // second decode is started.
        if (loading?.isActive == true && _state.value.key == key) {
            // Загрузка ещё идёт: только переключаем намерение играть, второй decode не запускаем.
            _state.update { it.copy(playing = !it.playing) }
            return
        }
        // Any other message picks its sequence and starts from zero.
        chooseSequence(key)
        start(key, uri, startAtMs = 0L)
    }

    /** Перемотка: перейти на долю дорожки и запустить воспроизведение с неё. */
    fun seek(key: String, uri: String, fraction: Double, knownDurationMs: Long, lifecycle: Lifecycle) {
        if (!playbackAllowed) return
        val f = VoicePlaybackRules.fraction(fraction)
        if (_state.value.key == key) {
            // The loaded duration wins; the caller's known duration is used only before decoding.
            // For example, knownDurationMs 20000 and fraction 0.25 give 5000 ms.
            val duration = _state.value.durationMs.takeIf { it > 0 } ?: knownDurationMs
            val ms = (duration.coerceAtLeast(0) * f).toLong()
            _state.update { it.copy(playing = true, positionMs = ms) }
            // Loaded PCM means the clip is rebuilt now; otherwise the fraction waits so start
            // recomputes the position from the real duration.
            if (sourcePcm != null) prepare(ms) else pendingSeekFraction = f
        } else {
            chooseSequence(key)
            // For another message, startAtMs is an estimate from knownDurationMs (0 if unknown)
            // for immediate UI, corrected after decoding by seekFraction.
            start(key, uri, startAtMs = (knownDurationMs.takeIf { it > 0 }?.times(f))?.toLong() ?: 0L, seekFraction = f)
        }
    }

    fun stop() {
        release()
        sequenceToken = null
        sequenceItems = emptyList()
        // Only speed survives a stop.
        _state.value = State(speed = _state.value.speed)
    }

    private fun start(
        key: String,
        sourceUri: String,
        startAtMs: Long,
        seekFraction: Double? = null,
        automatic: Boolean = false,
    ) {
        // release raises generation, so any earlier load or clip becomes stale before the new one
        // starts.
        release()
        advancePending = automatic
        pendingSeekFraction = seekFraction
        // Оптимистично показываем состояние на старте загрузки — UI сразу реагирует на тап.
        val carrySpeed = _state.value.speed
        _state.value = State(
            key = key, playing = true, buffering = true,
            positionMs = startAtMs, durationMs = 0, failedKey = null, speed = carrySpeed,
            source = sequenceItems.firstOrNull { it?.key == key }?.source,
        )
        // Captured after release; a later start or stop makes this load's result ignored.
        val startGeneration = generation
        loading = scope.launch {
            try {
                val (format, pcm) = withContext(worker) {
                    // The injected decoder takes precedence; otherwise the WAV is read whole, and
                    // check throws when frames times frame size exceed MAX_PCM_BYTES, which ends
                    // up in fail.
                    decode?.invoke(sourceUri) ?: AudioSystem.getAudioInputStream(wavFor(sourceUri)).use { input ->
                        check(input.frameLength * input.format.frameSize <= MAX_PCM_BYTES)
                        input.format to input.readBytes()
                    }
                }
                if (startGeneration != generation) return@launch
                sourcePcm = pcm
                sourceFormat = format
                // Whole frames over sample rate: 441000 bytes at frame size 4 and 44100 Hz gives
                // 110250 frames, so 2500 ms.
                val duration = (pcm.size / format.frameSize * 1000.0 / format.sampleRate).toLong()
                _state.update { it.copy(durationMs = duration) }
                pendingSeekFraction?.let { f -> _state.update { it.copy(positionMs = (duration * f).toLong()) } }
                pendingSeekFraction = null
                // Cleared before prepare so the closePlayback inside prepare does not cancel the
                // coroutine that is calling it.
                loading = null
                prepare(_state.value.positionMs)   // единый путь + учёт скорости
            } catch (cancelled: CancellationException) { throw cancelled
            } catch (error: Exception) {
                // Errors from a superseded load are dropped silently.
                if (startGeneration != generation) return@launch
                fail(key, error)
            }
        }
    }

    /** Пересоздать [clip] с PCM с позиции [positionMs] текущей скоростью. Позиция/скорость
     *  живут независимо от линии. */
    private fun prepare(positionMs: Long) {
        val pcm = sourcePcm ?: return
        val format = sourceFormat ?: return
        val key = _state.value.key ?: return
        val carrySpeed = _state.value.speed
        // Closing the old clip and raising generation together make its pending STOP event and any
        // earlier prepare job stale.
        closePlayback()
        val startGeneration = ++generation
        // Clamped to [0, duration], so a seek past either end starts at the boundary.
        offsetMs = positionMs.coerceIn(0, _state.value.durationMs)
        val carryPosition = offsetMs
        clipSpeed = carrySpeed
        _state.update { it.copy(buffering = true, positionMs = offsetMs) }
        loading = scope.launch {
            val opened = Ref.ObjectRef<Clip>()
            try {
                withContext(worker) {
                    deviceMutex.withLock {
                        val frameSize = format.frameSize
                        // For example, 1500 ms at 8000 frames per second is frame 12000; at frame
                        // size 2 the offset is 24000 bytes, and length is rounded down to whole
                        // frames.
                        val startFrame = (carryPosition * format.frameRate / 1000.0).toLong()
                        val offset = (startFrame * frameSize).coerceAtMost(pcm.size.toLong()).toInt()
                        val length = (pcm.size - offset) / frameSize * frameSize
                        // A zero length (position at the end) opens nothing, and the code below
                        // then calls stop.
                        if (length > 0) {
                            // Скорость — через частоту дискретизации линии.
                            val playFormat = AudioFormat(
                                format.encoding,
                                (format.sampleRate * carrySpeed).toFloat(),
                                format.sampleSizeInBits,
                                format.channels,
                                frameSize,
                                (format.frameRate * carrySpeed).toFloat(),
                                format.isBigEndian,
                            )
                            val line = newClip()
                            // Stored before open so that a failing open still gets its line closed
                            // by the catch blocks.
                            opened.element = line
                            line.open(playFormat, pcm, offset, length)
                        }
                    }
                }
                // Superseded while opening: the fresh line is closed and never published.
                if (startGeneration != generation) {
                    opened.element?.let { closeOnWorker(it) }
                    return@launch
                }
                val next = opened.element
                    ?: return@launch stop()   // нечего играть с этой позиции
                clip = next
                // Ownership passes to clip, so the catch blocks no longer close it.
                opened.element = null
                next.addLineListener { event ->
                    if (event.type == LineEvent.Type.STOP) {
                        // Событие приходит с потока Java Sound — обработку переносим в scope.
                        scope.launch { naturalEnd(next, startGeneration) }
                    }
                }
                _state.update { it.copy(buffering = false) }
                // The clip starts only if playing is still wanted; otherwise it waits, ready and
                // paused.
                if (_state.value.playing) {
                    next.start()
                    actualStart(key)
                }
                // Polls every 200 ms while this clip is current; the loop ends once closePlayback
                // replaces or clears clip.
                ticker = scope.launch {
                    while (clip === next) {
                        if (next.isRunning) _state.update { it.copy(positionMs = currentPosition()) }
                        delay(200)
                    }
                }
            } catch (cancelled: CancellationException) {
                opened.element?.let { closeOnWorker(it) }
                throw cancelled
            } catch (error: Exception) {
                // Only the current generation reports a failure; the half-opened line is closed
                // either way.
                if (startGeneration == generation) fail(key, error)
                opened.element?.let { closeOnWorker(it) }
            } catch (fatal: Throwable) {
                opened.element?.let { closeOnWorker(it) }
                throw fatal
            }
        }
    }

    private fun fail(key: String, error: Exception) {
        // Only the exception class name is logged.
        Log.w(TAG, "голосовое не проигралось: ${error.javaClass.simpleName}")
        release()
        _state.value = State(failedKey = key, speed = _state.value.speed)
    }

    /** Вернуть готовый WAV для [sourceUri] (кэш по пути и размеру исходного файла). */
    internal suspend fun wavFor(sourceUri: String): File {
        val encoded = timings.measure(VoiceStage.SOURCE) { cache.file(sourceUri) }
        val wavDir = File(AppDirs.cacheDir, "voice_wav").apply { mkdirs() }
        val wav = File(wavDir, sha1(encoded.absolutePath + encoded.length()) + ".wav")
        timings.measure(VoiceStage.WAV) { ensureWav(encoded, wav) }
        return wav
    }

    /** Освободить текущую дорожку, поток и обнулить PCM/скорость — для нового аудио. */
    private fun release() {
        // Raising generation here invalidates every in-flight load, prepare and clip event before
        // their state is dropped.
        generation += 1
        closePlayback()
        sourcePcm = null
        sourceFormat = null
        pendingSeekFraction = null
        advancePending = false
    }

    // Load and ticker are cancelled and the clip is detached synchronously; only the device close
    // is deferred.
    private fun closePlayback() {
        loading?.cancel()
        loading = null
        ticker?.cancel()
        ticker = null
        val closing = clip
        clip = null
        // UI обнуляется сразу, а закрытие линии всегда проходит на worker и сериализуется.
        closing?.let { scope.launch(worker + NonCancellable) { closeOnWorker(it) } }
    }

    // Close failures are captured in the Result rather than thrown.
    private suspend fun closeOnWorker(resource: Clip): Result<Unit> =
        // worker + NonCancellable: закрытие линии доходит до конца даже после отмены вызывающего.
        // deviceMutex не даёт закрытию и открытию идти параллельно.
        withContext(worker + NonCancellable) {
            deviceMutex.withLock { timings.measure(VoiceStage.DEVICE_CLOSE) { runCatching { resource.close() } } }
        }

    // Lowercase hex of the SHA-1 digest, two characters per byte.
    private fun sha1(text: String): String =
        MessageDigest.getInstance("SHA-1")
            .digest(text.toByteArray())
            .joinToString("") { "%02x".format(it) }

    private companion object {
        const val TAG = "XionVoice"
        /**
         * Upper bound on PCM bytes read into memory for one message.
         */
        const val MAX_PCM_BYTES = 33_554_432
    }
}
