package ru.garsario.garsario.feature.statuses.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Воспроизведение одного статуса в ленте.
 *
 *  • играем, только пока кадр активен ([update]), показ разрешён и медиа готово;
 *  • видео ставится на паузу коротким тапом, удержание останавливает только таймер фото;
 *  • просмотр засчитывается один раз, после [VIEW_AFTER_MS] реального показа;
 *  • по окончании фото или видео вызывается [onFinished].
 */
class StatusPlayback(
    private val isPhoto: Boolean,
    private val mine: Boolean,
    private val scope: CoroutineScope,
    private val photoDurationMs: () -> Long,
    private val onViewCounted: () -> Unit,
    private val onFinished: () -> Unit,
    initiallyReady: Boolean = false,
    private val clockMs: () -> Long = { System.nanoTime() / 1_000_000 },
    private val onPresentationCompleted: () -> Unit = {},
) {
    private var video: StatusVideoSink? = null

    /** Медиа этого кадра загружено и готово к показу. Снимается при ошибке медиа. */
    var ready: Boolean = initiallyReady
        private set

    /** Короткий тап поставил показ на паузу. Сбрасывается при смене статуса. */
    var pausedByUser: Boolean = false
        private set

    /** Фото удержано — таймер встал. Видео удержание не трогает. */
    var held: Boolean = false
        private set

    private var active = false
    private var allowed = false
    /** Текущий surface реально показал кадр. */
    private var videoPresented = false
    /** Кадр хоть раз реально показывался во время воспроизведения на этом заходе. */
    private var videoEverPresented = false
    private var videoEnded = false
    private var advanced = false
    private var viewCounted = false
    private var disposed = false
    private var photoJob: Job? = null
    private var viewJob: Job? = null
    private var remainingPhotoMs: Long? = null
    private var photoStartedAt = 0L

    /** Кадр активен, показ разрешён и объект ещё не уничтожен. */
    val canPlay: Boolean
        get() = active && allowed && !disposed

    fun onPhotoReady() {
        if (isPhoto) {
            ready = true
            sync()
        }
    }

    /** Загрузка или показ медиа упали: снимаем готовность и останавливаем таймеры. */
    fun onMediaFailed() {
        ready = false
        videoPresented = false
        videoEnded = false
        cancelTimers()
        video?.pause()
    }

    /** Пришёл кадр текущего surface. presented = false отменяет отложенный просмотр. */
    fun onVideoPresentation(presented: Boolean) {
        if (isPhoto || disposed) return
        videoPresented = presented
        if (presented && canPlay && ready && !pausedByUser) {
            videoEverPresented = true
        }
        // advanced is excluded here but not above, so presence is still recorded after the
        // transition.
        if (presented && canPlay && ready && !pausedByUser && !advanced) {
            scheduleView()
        } else {
            viewJob?.cancel()
        }
    }

    /** Лента доехала до кадра / ушла с него. */
    fun update(active: Boolean, allowed: Boolean) {
        // Resets happen only when active actually changes. A repeated update with the same value
        // keeps the pause and hold.
        if (active != this.active) {
            this.active = active
            // Смена кадра снимает пользовательскую паузу и состояние прошлого показа.
            pausedByUser = false
            held = false
            advanced = false
            videoEnded = false
            if (!active) {
                cancelTimers()
                // Leaving the frame drops the remainder, so the next visit shows the full
                // duration. Only disallowing keeps the remainder for resuming.
                remainingPhotoMs = null
                // Следующий показ не наследует присутствие на старом surface.
                videoPresented = false
                videoEverPresented = false
                video?.pause()
                video?.seekToStart()
            }
        }
        if (allowed != this.allowed) {
            this.allowed = allowed
            // Only timers stop here. The remainder and the counted view stay as they are.
            if (!allowed) {
                cancelTimers()
            }
        }
        sync()
    }

    fun onVideoReady(sink: StatusVideoSink) {
        // A sink arriving after dispose is paused and never stored, so it cannot play.
        if (disposed) {
            sink.pause()
            return
        }
        video = sink
        ready = true
        sync()
    }

    /** Видео доиграло до конца; переход дальше решает [sync]. */
    fun onVideoEnded() {
        // A stale end from an inactive, failed or already advanced frame is ignored.
        if (isPhoto || disposed || advanced || !active || !ready) return
        videoEnded = true
        sync()
    }

    /** Короткий тап по видео: пауза ↔ воспроизведение. */
    fun onTap(playingNow: Boolean) {
        val v = video ?: return
        if (isPhoto || !ready) return
        // A tap while playing pauses. A tap while paused clears the flag and lets sync() resume.
        pausedByUser = playingNow
        if (playingNow) {
            v.pause()
            // Пауза останавливает и просмотр: досмотр после паузы не считается.
            viewJob?.cancel()
        } else {
            sync()
        }
    }

    /** Удержание началось — у фото таймер останавливается, видео не трогает. */
    fun onHoldStart() {
        if (!isPhoto) return
        cancelTimers() // запомнит остаток, sync() продолжит с него
        held = true
    }

    /** Удержание кончилось — таймер считает снова РОВНО с момента отпускания. */
    fun onHoldEnd() {
        if (!isPhoto || !held) return
        held = false
        sync()
    }

    fun dispose() {
        disposed = true
        video?.pause()
        cancelTimers()
        video = null
    }

    private fun sync() {
        if (disposed || advanced) return
        val can = canPlay
        if (isPhoto) {
            if (can && ready && !held) {
                startPhotoTimer()
                scheduleView()
            } else {
                cancelTimers()
            }
            return
        }

        val v = video ?: return
        // A sink can exist before ready is set, or after a media failure cleared it.
        if (!ready) return // до загрузки плеер молчит

        // Конец видео уводит дальше только при разрешённом показе и без паузы.
        if (videoEnded) {
            v.pause()
            viewJob?.cancel()
            // When paused or disallowed, videoEnded stays set, and a later sync() finishes the
            // video.
            if (can && !pausedByUser) {
                advanced = true
                // Видео реально показывалось — засчитываем показ до перехода.
                if (videoEverPresented && !viewCounted) {
                    viewCounted = true
                    onPresentationCompleted()
                }
                onFinished()
            }
            return
        }

        if (can && !pausedByUser) {
            v.play()
            // Просмотр отсчитываем только после реального кадра на surface.
            if (videoPresented) scheduleView()
        } else {
            v.pause()
            viewJob?.cancel()
        }
    }

    private fun startPhotoTimer() {
        // A running timer is kept as is, so repeated sync() calls neither restart nor extend it.
        if (advanced || photoJob?.isActive == true) return
        // A stored remainder wins over a fresh duration. A zero or negative duration becomes 1 ms
        // so the photo still advances.
        val ms = remainingPhotoMs ?: photoDurationMs().coerceAtLeast(1L)
        remainingPhotoMs = ms
        photoStartedAt = clockMs()
        photoJob = scope.launch {
            delay(ms)
            if (canPlay && ready && !held && !advanced) {
                advanced = true
                // Фото показано до конца — засчитываем показ.
                if (!viewCounted) {
                    viewCounted = true
                    onPresentationCompleted()
                }
                onFinished()
            }
        }
    }

    private fun scheduleView() {
        // Own statuses never schedule a view, and a view is counted at most once per instance.
        if (viewCounted || mine || viewJob?.isActive == true) return
        viewJob = scope.launch {
            delay(VIEW_AFTER_MS)
            // State can change during the delay without this job being cancelled, so every
            // condition is checked again here.
            if (viewCounted || !canPlay || !ready || advanced || held) return@launch
            if (!isPhoto && (pausedByUser || !videoPresented)) return@launch
            viewCounted = true
            onViewCounted()
        }
    }

    private fun cancelTimers() {
        if (photoJob?.isActive == true) {
            val total = remainingPhotoMs ?: photoDurationMs()
            // Subtract only the time since the last start. Example: 5000 ms left, cancelled 1200
            // ms after starting, leaves 3800 ms. The active check stops a second cancel from
            // subtracting the same interval twice.
            remainingPhotoMs = (total - (clockMs() - photoStartedAt).coerceAtLeast(0L))
                .coerceAtLeast(0L)
        }
        photoJob?.cancel()
        viewJob?.cancel()
    }

    companion object {
        /** Секунд показа фото, если настройка не задана. */
        const val PHOTO_FALLBACK_SECONDS = 5

        /** Сколько нужно реально смотреть, чтобы статус засчитался как увиденный. */
        const val VIEW_AFTER_MS = 1500L

        fun photoDurationMs(settingSeconds: Int): Long =
            (if (settingSeconds > 0) settingSeconds else PHOTO_FALLBACK_SECONDS) * 1000L
    }
}
