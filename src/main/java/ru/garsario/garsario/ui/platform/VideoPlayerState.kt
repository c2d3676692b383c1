package ru.garsario.garsario.ui.platform

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import javax.swing.SwingUtilities

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo

import ru.garsario.garsario.core.log.Log
import ru.garsario.garsario.ui.platform.video.FxVideo
import ru.garsario.garsario.ui.platform.video.FxVideoListener
import ru.garsario.garsario.ui.platform.video.JavaFx
import ru.garsario.garsario.ui.platform.video.VideoFrame

/**
 * Состояние плеера на JavaFX: наблюдаемые свойства для UI и логика
 * повторного открытия и перекодирования источника.
 */
@Stable
class VideoPlayerState(
    internal val source: String?,
    initialMuted: Boolean,
    initialPlay: Boolean,
    private val rescuer: VideoRescue?,
) {
    // ── наблюдаемые свойства (только чтение наружи) ────────────────────────
    var ready by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(if (source == null) "нет адреса" else null)
        internal set
    var preparing by mutableStateOf(false)
        internal set
    var playing by mutableStateOf(false)
        private set
    var playWhenReady by mutableStateOf(initialPlay)
        private set
    var ended by mutableStateOf(false)
        private set
    var positionMs by mutableLongStateOf(0L)
        private set
    var durationMs by mutableLongStateOf(0L)
        private set
    var videoWidth by mutableIntStateOf(0)
        private set
    var videoHeight by mutableIntStateOf(0)
        private set
    /** 0 — размер ещё не выяснили. */
    val aspect: Float get() = if (videoWidth > 0 && videoHeight > 0) videoWidth.toFloat() / videoHeight else 0f

    // muted/loop сразу уходят в движок, если он есть, а новому движку
    // передаются при открытии.
    private var mutedState by mutableStateOf(initialMuted)
    var muted: Boolean
        get() = mutedState
        set(value) {
            mutedState = value
            engine?.setMuted(value)
        }
    internal var loop: Boolean = false
        set(value) {
            field = value
            engine?.setLoop(value)
        }

    /** Последний отрисованный движком кадр; null до первого. */
    internal var frame by mutableStateOf<Image?>(null)
        private set
    val hasFrame: Boolean get() = frame != null
    /** Счётчик показанных кадров. */
    internal var frameNo by mutableIntStateOf(0)
        private set

    // ── хуки от конфигурации плеера ─────────────────────────────────────────
    internal var onEnded: () -> Unit = {}
    internal var onProgress: (positionMs: Long, durationMs: Long) -> Unit = { _, _ -> }

    // ── движок и жизненный цикл ─────────────────────────────────────────────
    @Volatile private var engine: FxVideo? = null
    internal var released = false
    /** Скоуп, с которым запущен плеер: на нём идёт перекодирование. */
    private var scope: CoroutineScope? = null
    /** Текущий источник — может смениться на копию после перекодирования. */
    internal var current: String? = source
    /** Поколение сессии: события старого движка отсеиваются. */
    private var generation = 0
    /** Сколько раз уже переоткрыли источник после ошибки. */
    internal var retries = 0
    /** Перекодирование уже запрошено — второй раз не просим. */
    private var rescued = false
    /** Позиция при переоткрытии — к ней возвращаемся, не с начала ролика. */
    private var resumeAtMs = 0L
    /** Позиция, на которой последний раз обновился кадр — для детектора «замерли». */
    private var lastFramePosMs = 0L
    // последний известный размер контейнера — передаётся новому движку при открытии.
    private var boxW = 0
    private var boxH = 0

    // Хост может быть неактивен — тогда плеер не играет.
    private var hostActive = true
    internal val shouldPlay: Boolean get() = hostActive && playWhenReady && !ended

    internal fun setHostActive(active: Boolean) {
        if (active == hostActive) return
        hostActive = active
        if (shouldPlay) engine?.play() else engine?.pause()
    }

    // ── публичные команды ───────────────────────────────────────────────────
    fun play() {
        playWhenReady = true
        if (ended) seekTo(0L)
        if (shouldPlay) engine?.play()
    }
    fun pause() {
        playWhenReady = false
        engine?.pause()
    }
    fun toggle() { if (playWhenReady && !ended) pause() else play() }
    fun seekTo(ms: Long) {
        // Example: with duration 10000, seekTo(12000) gives 10000. While the duration is still 0,
        // only negatives are clamped, so -500 gives 0.
        val target = if (durationMs > 0) ms.coerceIn(0L, durationMs) else ms.coerceAtLeast(0L)
        positionMs = target
        lastFramePosMs = target
        // This clears ended, since shouldPlay stays false while ended is set.
        ended = false
        engine?.seek(target)
    }
    fun seekBy(deltaMs: Long) = seekTo(positionMs + deltaMs)

    // ── внутренние хуки для Player-эффекта и Layout ─────────────────────────
    /** Размер контейнера для движка. */
    internal fun setBox(widthPx: Int, heightPx: Int) {
        boxW = widthPx
        boxH = heightPx
        engine?.setBox(widthPx, heightPx)
    }

    /** Главная точка входа эффекта: открываем источник на этом скоупе. */
    internal fun start(scope: CoroutineScope) {
        // The scope is stored before any early return, so tryRescue can still launch on it later.
        this.scope = scope
        val src = current ?: return
        if (released || engine != null) return
        scope.launch {
            // перед открытием нужен запущенный JavaFX.
            if (!JavaFx.ensureStarted()) {
                error = "видеодвижок не запустился"
                return@launch
            }
            // This is checked again because release or another start may have run before this
            // coroutine got here.
            if (released || engine != null) return@launch
            open(src)
        }
    }

    /** Открыть источник в новом движке под новым поколением событий. */
    internal fun open(src: String) {
        // The generation is bumped before the listener is made, so only the new engine's events
        // stay live.
        generation++
        val gen = generation
        val e = FxVideo(src, EngineListener(gen))
        engine = e
        // состояние, которое могли задать до открытия
        e.setMuted(mutedState)
        e.setLoop(loop)
        // A width of 0 means the layout has not reported a size yet.
        if (boxW > 0) e.setBox(boxW, boxH)
        e.open(false, mutedState, loop)
    }

    private fun reopen(src: String) {
        engine?.dispose()
        engine = null
        // The position is saved before opening. onReady then seeks back to it.
        resumeAtMs = positionMs
        ready = false
        playing = false
        current = src
        open(src)
    }

    /**
     * Источник отказался — просим перекодировать его и открываем результат
     * с прежней позиции. Возвращает false, если перекодирование недоступно
     * или уже запрашивалось.
     */
    private fun tryRescue(reason: String): Boolean {
        val r = rescuer ?: return false
        val src = current ?: return false
        val s = scope ?: return false
        // The flag is never cleared, so a player transcodes at most once. A second failure ends in
        // the error.
        if (rescued) return false
        rescued = true
        Log.i(TAG, "ролик отдаём на перекодирование: $reason")
        engine?.dispose()
        engine = null
        resumeAtMs = positionMs
        ready = false
        playing = false
        preparing = true
        s.launch {
            val rescued = try {
                r.rescue(src)
            } catch (e: Exception) {
                // A cancelled scope must still stop the coroutine, so the cancellation is not
                // turned into a transcoding failure.
                if (e is CancellationException) throw e
                Log.w(TAG, "перекодирование не вышло: ${e::class.java.simpleName}")
                null
            }
            // The player may have been released while transcoding ran. In that case the result is
            // not opened.
            if (released) return@launch
            preparing = false
            if (rescued != null) {
                current = rescued
                // The transcoded copy gets its own reopen attempts.
                retries = 0
                open(rescued)
            } else {
                error = reason
            }
        }
        return true
    }

    /** Сброс ресурсов. Безопасно вызвать дважды. */
    internal fun release() {
        released = true
        // Bumping the generation turns events already queued by the engine into no-ops.
        generation++                          // все события движка теперь устарели
        engine?.dispose()
        engine = null
        frame?.close()
        frame = null
    }

    /** Кадр движка превращаем в Image и публикуем; предыдущий закрываем. */
    private fun showFrame(f: VideoFrame) {
        val info = ImageInfo(f.width, f.height, ColorType.BGRA_8888, ColorAlphaType.PREMUL)
        // Each BGRA pixel takes 4 bytes, so a row 1280 wide is 5120 bytes. If image creation
        // fails, the frame is skipped and the old image stays.
        val img = runCatching { Image.makeRaster(info, f.pixels, f.width * 4) }.getOrNull() ?: return
        val old = frame
        frame = img
        frameNo++
        lastFramePosMs = positionMs
        // The old image is closed only after the new one is published.
        old?.close()   // диспозим предыдущий — поток не накапливает нативные Image.
    }

    private inner class EngineListener(private val gen: Int) : FxVideoListener {
        // Один кадр в полёте: новый заменяет ещё не отрисованный, а на EDT
        // уходит один invokeLater на пачку кадров.
        private val pendingFrame = AtomicReference<VideoFrame?>(null)
        private val frameScheduled = AtomicBoolean(false)

        /**
         * This is checked when the block runs on the EDT, not when it is posted. Events queued by
         * an engine that has since been disposed or reopened are dropped.
         */
        private val live: Boolean get() = !released && gen == generation
        private fun onUi(block: () -> Unit) {
            SwingUtilities.invokeLater { if (live) block() }
        }

        override fun onReady(durationMs: Long, width: Int, height: Int) = onUi {
            this@VideoPlayerState.durationMs = durationMs
            videoWidth = width
            videoHeight = height
            ready = true
            // The freeze detector is measured from the resume point, not from zero.
            lastFramePosMs = resumeAtMs
            // возобновление после перекодирования / retry: к позиции сбоя, не с начала
            if (resumeAtMs > 0) {
                engine?.seek(resumeAtMs)
                resumeAtMs = 0
            }
            if (shouldPlay) engine?.play()
        }
        override fun onPlaying(playing: Boolean) = onUi {
            this@VideoPlayerState.playing = playing
            // хост неактивен — движок играть не должен.
            if (playing && !hostActive) engine?.pause()
            if (playing) lastFramePosMs = positionMs
        }
        override fun onTime(positionMs: Long) = onUi {
            this@VideoPlayerState.positionMs = positionMs
            onProgress(positionMs, durationMs)
            // время идёт, а кадры не обновляются дольше STALL_MS — картинка замерла.
            if (playing && shouldPlay && positionMs - lastFramePosMs > STALL_MS) {
                tryRescue("картинка замерла")
            }
        }
        override fun onEnded() = onUi {
            ended = true
            playing = false
            // This keeps shouldPlay false until play() or seekTo() is called.
            playWhenReady = false
            if (durationMs > 0) positionMs = durationMs
            this@VideoPlayerState.onEnded()
        }
        override fun onError(message: String) = onUi {
            val src = current
            // With MAX_RETRIES at 2, the source is reopened twice, then transcoded once. After
            // that, the error is shown.
            if (src != null && retries < MAX_RETRIES) {
                // сначала просто переоткрываем, затем — перекодирование.
                retries++
                Log.i(TAG, "ролик не открылся ($message) — пробуем ещё раз ($retries)")
                reopen(src)
            } else if (!tryRescue(message)) {
                error = message
            }
        }
        /** Кадр переправляем на EDT через invokeLater, после показа возвращаем движку. */
        override fun onFrame(frame: VideoFrame) {
            // Only one frame waits for the UI thread at a time. A newer frame replaces a pending
            // one that was not yet drawn, and the dropped frame goes back to the engine at once.
            val e = engine
            pendingFrame.getAndSet(frame)?.let { e?.recycle(it) }
            // Only the first frame of a burst posts an invokeLater. Later frames only swap the
            // pending slot until that post runs.
            if (frameScheduled.compareAndSet(false, true)) {
                SwingUtilities.invokeLater {
                    // The flag is cleared before the slot is taken. A frame that arrives in
                    // between then schedules its own post instead of waiting with none.
                    frameScheduled.set(false)
                    val f = pendingFrame.getAndSet(null) ?: return@invokeLater
                    // A frame from a stale generation, or one that arrives while the host is
                    // inactive, is not drawn but is still returned to the engine.
                    if (live && hostActive) showFrame(f)
                    e?.recycle(f)
                }
            }
        }
    }

    private companion object {
        const val TAG = "XionVideo"
        const val MAX_RETRIES = 2
        const val STALL_MS = 1500L
    }
}
