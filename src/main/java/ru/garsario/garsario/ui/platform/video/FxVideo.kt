/*
 * Plays a video source through JavaFX Media and hands frames to an FxVideoListener as BGRA byte
 * arrays. Frames come either straight from the decoder through a renderer listener or, when that
 * cannot be attached, from snapshots of an off-screen MediaView driven by an AnimationTimer. open
 * loads the rotation from metadata, then builds the MediaPlayer on the FX thread. On ready, the
 * player picks the frame path, reports the rotated size and starts playback if it was requested.
 * Controls post their work through JavaFx.run. Frame arrays come from a pool capped at POOL, and
 * the listener returns them with recycle.
 */
package ru.garsario.garsario.ui.platform.video

import com.sun.media.jfxmedia.control.VideoDataBuffer
import com.sun.media.jfxmedia.control.VideoFormat
import com.sun.media.jfxmedia.control.VideoRenderControl
import com.sun.media.jfxmedia.events.NewFrameEvent
import com.sun.media.jfxmedia.events.VideoRendererListener
import java.nio.ByteBuffer
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.atomic.AtomicInteger
import javafx.animation.AnimationTimer
import javafx.scene.Group
import javafx.scene.Scene
import javafx.scene.SnapshotParameters
import javafx.scene.image.PixelFormat
import javafx.scene.image.WritableImage
import javafx.scene.media.Media
import javafx.scene.media.MediaPlayer
import javafx.scene.media.MediaView
import javafx.scene.paint.Color
import javafx.util.Duration
import kotlin.math.ceil
import kotlin.math.roundToInt
import ru.garsario.garsario.core.log.Log

/**
 * Проигрывание видео через JavaFX Media: кадры отдаются слушателю массивами BGRA —
 * напрямую из декодера или снимками [MediaView].
 */
internal class FxVideo(
    private val source: String,
    private val listener: FxVideoListener,
) {
    /**
     * Null until openOnFx succeeds and again after dispose; every control call checks it before
     * acting.
     */
    private var player: MediaPlayer? = null
    /**
     * Volatile because recycle and onDecodedFrame read it outside JavaFx.run.
     */
    @Volatile private var disposed = false

    /** Подписка на декодированные кадры, если она удалась. */
    private var renderControl: VideoRenderControl? = null
    /**
     * Kept so dispose can remove the same listener instance from renderControl.
     */
    private var frameListener: VideoRendererListener? = null

    /** Запасной путь через [MediaView.snapshot]. */
    private var view: MediaView? = null
    /**
     * Runs only while snapshots are needed; tick stops it and clears it to null.
     */
    private var timer: AnimationTimer? = null
    private var image: WritableImage? = null
    private var snapshotPixels: ByteArray? = null

    /** Поворот из метаданных ролика, в градусах. */
    @Volatile private var rotation = 0

    /**
     * Holds the latest play/pause wish, so a play issued before the player is ready is honoured in
     * setOnReady, and a later pause cancels a queued play.
     */
    @Volatile private var playRequested = false

    /** Размер области вывода. */
    private var boxW = 0
    /**
     * Zero means no box yet; applySnapshotSize then falls back to the native frame size.
     */
    private var boxH = 0

    /** Сколько снимков осталось сделать, пока ролик не играет. */
    private var pendingSnaps = 0

    /** Момент последнего снимка — ближе [FRAME_NS] не берём. */
    private var lastSnapNs = 0L

    /** Исходный размер кадра. */
    private var nativeW = 0
    private var nativeH = 0

    private var playing = false
    /**
     * Set at the end of non-looping media so the next doPlay rewinds to zero first.
     */
    private var ended = false

    /** Зацикленность; при ней конец ролика не сообщается. */
    private var loop = false

    /** Буферы кадров, возвращаемые через [recycle]; всего их не больше [POOL]. */
    private val pool = ArrayBlockingQueue<ByteArray>(POOL)
    /**
     * Counts arrays created and not yet discarded; takeBuffer refuses to allocate once this
     * reaches POOL.
     */
    private val allocated = AtomicInteger()

    private val frameCount = AtomicInteger()
    /**
     * Summed with frameCount to log the average per-frame cost in dispose.
     */
    @Volatile private var frameNs = 0L

    /** Сначала читает поворот из метаданных, затем открывает плеер на FX-потоке. */
    fun open(autoplay: Boolean, muted: Boolean, loop: Boolean) {
        playRequested = autoplay
        VideoOrientation.load(source) { degrees ->
            JavaFx.run {
                // dispose may have run while the metadata was loading, so no player is created
                // then.
                if (disposed) return@run
                rotation = degrees
                openOnFx(autoplay, muted, loop)
            }
        }
    }

    private fun openOnFx(autoplay: Boolean, muted: Boolean, loop: Boolean) {
        if (disposed) return
        this.loop = loop
        val media =
            try {
                Media(source)
            } catch (e: Exception) {
                // A failed construction is reported through fail and leaves player null, so later
                // controls do nothing.
                fail(e)
                return
            }
        val player =
            try {
                MediaPlayer(media)
            } catch (e: Exception) {
                fail(e)
                return
            }
        this.player = player
        player.volume = volumeFor(muted)
        player.cycleCount = if (loop) MediaPlayer.INDEFINITE else 1

        // Both error sources go through fail, which drops them after dispose.
        media.setOnError { fail(media.error) }
        player.setOnError { fail(player.error) }
        player.setOnReady {
            if (disposed) return@setOnReady
            // Media dimensions are only known once the player is ready.
            nativeW = media.width
            nativeH = media.height
            val d = media.duration
            // Unknown or indefinite durations are reported to the listener as 0 ms.
            val ms = if (d == null || d.isUnknown || d.isIndefinite) 0L else d.toMillis().toLong()
            // Предпочитаем кадры прямо из декодера; если слушатель не задастся,
            // откатываемся на снимки MediaView.
            if (java.lang.Boolean.getBoolean("xion.video.snapshot") ||
                !attachFrameListener(player)
            ) {
                // Also taken when the system property xion.video.snapshot is true, forcing
                // snapshots even if the decoder listener could attach.
                attachSnapshots(player)
            }
            // Sizes pass through VideoOrientation.displaySize with the rotation, so the listener
            // sees the size as displayed.
            val (displayW, displayH) = VideoOrientation.displaySize(nativeW, nativeH, rotation)
            listener.onReady(ms, displayW, displayH)
            // Checked here because a play() before ready found no player.
            if (playRequested) doPlay()
        }
        // Смена состояния: сообщаем слушателю и, если кадры идут снимками, обновляем их.
        player.statusProperty().addListener { _, _, s ->
            val now = s == MediaPlayer.Status.PLAYING
            // Only changes in whether the status is PLAYING are forwarded, so a switch between two
            // non-playing statuses raises nothing.
            if (now != playing) {
                playing = now
                listener.onPlaying(now)
                // On the snapshot path a start or stop triggers a burst, so the frame where
                // playback halted still gets captured.
                if (view != null) requestSnaps()
            }
        }
        player.currentTimeProperty().addListener { _, _, t ->
            if (!disposed) listener.onTime(t.toMillis().toLong())
        }
        player.setOnEndOfMedia {
            // Reads the field rather than the open argument, so setLoop after opening changes what
            // happens here.
            if (this.loop) return@setOnEndOfMedia
            ended = true
            // Pauses at the end rather than stopping; ended then makes doPlay seek to zero.
            player.pause()
            listener.onEnded()
        }
    }

    fun play() {
        playRequested = true
        // Rechecks playRequested on the FX thread, so a pause called after this was queued wins.
        JavaFx.run { if (playRequested && !disposed) doPlay() }
    }

    fun pause() {
        playRequested = false
        // Before ready the player is null, but the cleared playRequested keeps setOnReady from
        // starting playback.
        JavaFx.run { player?.pause() }
    }

    fun seek(ms: Long) {
        JavaFx.run {
            val p = player ?: return@run
            // Cleared so a play after seeking resumes from the new position instead of rewinding.
            ended = false
            // Negative positions are clamped to zero.
            p.seek(Duration.millis(ms.coerceAtLeast(0).toDouble()))
            // Кадры после перемотки на паузе снимаем сами.
            if (view != null) requestSnaps()
        }
    }

    fun setMuted(muted: Boolean) {
        JavaFx.run { player?.volume = volumeFor(muted) }
    }

    /** Без звука — почти нулевая громкость, а не ноль. */
    private fun volumeFor(muted: Boolean): Double = if (muted) 0.0001 else 1.0

    fun setLoop(loop: Boolean) {
        JavaFx.run {
            this.loop = loop
            // Before the player exists, only the flag changes.
            player?.cycleCount = if (loop) MediaPlayer.INDEFINITE else 1
        }
    }

    /** Размер области вывода; при снимках под него подгоняется [MediaView]. */
    fun setBox(width: Int, height: Int) {
        JavaFx.run {
            // An unchanged box is ignored, so repeated layout passes do not restart snapshot
            // bursts.
            if (width == boxW && height == boxH) return@run
            boxW = width
            boxH = height
            if (view != null) {
                applySnapshotSize()
                requestSnaps()
            }
        }
    }

    /** Возвращает буфер кадра в пул; после [dispose] буфер не принимается. */
    fun recycle(frame: VideoFrame) {
        // Once disposed, the array is dropped. offer also drops it silently when the pool already
        // holds POOL arrays.
        if (!disposed) pool.offer(frame.pixels)
    }

    fun dispose() {
        JavaFx.run {
            // A second dispose does nothing.
            if (disposed) return@run
            disposed = true
            val n = frameCount.get()
            if (n > 0) {
                val how = if (view != null) "снимком" else "напрямую"
                // The average is frameNs / n / 1000; for example, 300 frames totalling
                // 1,500,000,000 ns log 5000 µs.
                Log.i(TAG, "кадров $n ($how), в среднем ${frameNs / n / 1000} мкс на кадр")
            }
            // Wrapped in runCatching so a failing internal call cannot abort the rest of teardown.
            frameListener?.let { l -> runCatching { renderControl?.removeVideoRendererListener(l) } }
            frameListener = null
            renderControl = null
            timer?.stop()
            timer = null
            runCatching { player?.dispose() }
            player = null
            view = null
            image = null
            snapshotPixels = null
            pool.clear()
        }
    }

    private fun doPlay() {
        val p = player ?: return
        // Playing again after a natural end restarts from zero.
        if (ended) {
            ended = false
            p.seek(Duration.ZERO)
        }
        p.play()
    }

    /**
     * Подписывается на декодированные кадры через внутренний API JavaFX
     * (рефлексией, `retrieveJfxPlayer`). Не вышло — вернёт `false`, и кадры
     * будут браться снимками [MediaView].
     */
    private fun attachFrameListener(p: MediaPlayer): Boolean =
        try {
            val player =
                MediaPlayer::class.java.getDeclaredMethod("retrieveJfxPlayer").run {
                    isAccessible = true
                    // Any reflection or cast failure lands in the catch below and yields false.
                    invoke(p) as com.sun.media.jfxmedia.MediaPlayer
                }
            val ctl = player.videoRenderControl
            // Without a render control no decoded frames are available, so the caller falls back
            // to snapshots.
            if (ctl == null) {
                false
            } else {
                val l = object : VideoRendererListener {
                    override fun videoFrameUpdated(event: NewFrameEvent) =
                        onDecodedFrame(event.frameData)

                    // Nothing to release: each frame is copied out during videoFrameUpdated.
                    override fun releaseVideoFrames() {}
                }
                ctl.addVideoRendererListener(l)
                renderControl = ctl
                frameListener = l
                true
            }
        } catch (t: Throwable) {
            Log.w(TAG, "слушатель кадров недоступен (${t.javaClass.simpleName}) — снимаем MediaView")
            false
        }

    /** Кадр из декодера; сконвертированную копию освобождаем сами. */
    private fun onDecodedFrame(src: VideoDataBuffer?) {
        if (disposed || src == null) return
        val t0 = System.nanoTime()
        val bgra =
            if (src.format == VideoFormat.BGRA_PRE) {
                src
            } else {
                src.convertToFormat(
                    VideoFormat.BGRA_PRE,
                ) ?: return
            }
        try {
            val w = bgra.width
            val h = bgra.height
            // Frames under 2 px on either side are skipped, the same minimum used by the snapshot
            // path.
            if (w < 2 || h < 2) return
            val plane = bgra.getBufferForPlane(0) ?: return
            val stride = bgra.getStrideForPlane(0)
            // multiplyExact throws on Int overflow, which the catch logs as a lost frame. For
            // example, 1920×1080 needs 8,294,400 bytes. A null result means the pool is exhausted,
            // so frames drop until the listener recycles one.
            val out = takeBuffer(Math.multiplyExact(Math.multiplyExact(w, 4), h)) ?: return
            try {
                VideoOrientation.copyFrame(plane, w, h, stride, rotation, out)
            } catch (e: Exception) {
                // Returned to the pool so a failed copy does not strand a counted buffer.
                pool.offer(out)
                throw e
            }
            // The timing covers conversion and copy, not the listener's handling.
            count(t0)
            val (displayW, displayH) = VideoOrientation.displaySize(w, h, rotation)
            listener.onFrame(VideoFrame(displayW, displayH, out))
        } catch (e: Exception) {
            Log.w(TAG, "кадр не перенёсся: ${e.javaClass.simpleName}")
        } finally {
            // Only a buffer created by convertToFormat is released.
            if (bgra !== src) bgra.releaseFrame()
        }
    }

    /** Запасной путь: кадры снимаются с [MediaView] на невидимой сцене. */
    private fun attachSnapshots(p: MediaPlayer) {
        // The view is attached to a Scene that is never shown, because snapshot needs a scene.
        view =
            MediaView(p).also {
                it.isPreserveRatio = true
                it.isSmooth = true
                // Сцена нужна только для snapshot: на экран узел не выводится.
                Scene(Group(it))
            }
        applySnapshotSize()
        requestSnaps()
    }

    /** Размер [MediaView] — по области вывода, но не больше исходного кадра. */
    private fun applySnapshotSize() {
        val v = view ?: return
        // Before ready the native size is zero, so sizing waits.
        if (nativeW <= 0 || nativeH <= 0) return
        // The box is converted back through the rotation because MediaView draws the unrotated
        // frame; snap applies the rotation afterwards.
        val (encodedBoxW, encodedBoxH) = VideoOrientation.displaySize(boxW, boxH, rotation)
        // Fit never exceeds the native size, so there is no upscaling; a box 3000 wide over a
        // 1920-wide video gives 1920.
        val w = if (encodedBoxW > 0) encodedBoxW.coerceAtMost(nativeW) else nativeW
        val h = if (encodedBoxH > 0) encodedBoxH.coerceAtMost(nativeH) else nativeH
        v.fitWidth = maxOf(2, w).toDouble()
        v.fitHeight = maxOf(2, h).toDouble()
    }

    /** Просит таймер снять ещё [SNAPS_AFTER_CHANGE] кадров. */
    private fun requestSnaps() {
        // The counter resets even while the timer runs, so each new change extends the burst to 15
        // snaps.
        pendingSnaps = SNAPS_AFTER_CHANGE
        if (disposed || timer != null) return
        timer = object : AnimationTimer() {
            override fun handle(now: Long) = tick(now)
        }.also { it.start() }
    }

    private fun tick(now: Long) {
        if (disposed) return
        // Stops when paused and the burst is used up; requestSnaps starts a new timer later.
        if (!playing && pendingSnaps <= 0) {
            timer?.stop()
            timer = null
            return
        }
        // Throttles to FRAME_NS; with pulses 16.7 ms apart, roughly every second pulse is snapped.
        if (now - lastSnapNs < FRAME_NS) return
        lastSnapNs = now
        // Only paused snapshots consume the burst; while playing, snapshots continue without a
        // limit.
        if (!playing) pendingSnaps--
        snap()
    }

    private fun snap() {
        val v = view ?: return
        val b = v.layoutBounds
        // Rounded up, so a width of 639.5 becomes 640.
        val w = ceil(b.width).toInt()
        val h = ceil(b.height).toInt()
        if (w < 2 || h < 2) return

        val t0 = System.nanoTime()

        // Картинку пересоздаём, только если сменился размер.
        var img = image
        // Reused while the rounded size matches, avoiding an allocation per frame.
        if (img == null || img.width.roundToInt() != w || img.height.roundToInt() != h) {
            img = WritableImage(w, h)
            image = img
        }

        val shot: WritableImage =
            try {
                // The black fill covers any area the video does not paint.
                v.snapshot(
                    SnapshotParameters().apply { fill = Color.BLACK },
                    img,
                )
            } catch (e: Exception) {
                Log.w(TAG, "кадр не снялся: ${e.javaClass.simpleName}")
                return
            }

        val out = takeBuffer(w * h * 4) ?: return
        try {
            val pixels =
                if (rotation == 0) {
                    out
                } else {
                    // The scratch array is kept between snapshots while the byte size stays the
                    // same.
                    val p = snapshotPixels?.takeIf { it.size == out.size }
                        ?: ByteArray(out.size).also { snapshotPixels = it }
                    p
                }

            // Rows are tightly packed at w*4 bytes, premultiplied BGRA like the decoder path.
            shot.pixelReader.getPixels(
                0, 0, w, h,
                PixelFormat.getByteBgraPreInstance(),
                pixels, 0, w * 4,
            )
            if (rotation != 0) {
                VideoOrientation.copyFrame(ByteBuffer.wrap(pixels), w, h, w * 4, rotation, out)
            }
        } catch (e: Exception) {
            // Returned to the pool so a failed read does not strand a counted buffer.
            pool.offer(out)
            Log.w(TAG, "кадр не перенёсся: ${e.javaClass.simpleName}")
            return
        }

        count(t0)
        val (displayW, displayH) = VideoOrientation.displaySize(w, h, rotation)
        listener.onFrame(VideoFrame(displayW, displayH, out))
    }

    /** Берёт буфер нужного размера — буфер другого размера выкидывает. */
    private fun takeBuffer(bytes: Int): ByteArray? {
        // Arrays of the wrong size are discarded and uncounted one by one. After a resize from
        // 640×360 to 1280×720, the old 921,600-byte arrays drop out of the pool.
        var out: ByteArray
        while (true) {
            out = pool.poll() ?: break
            if (out.size == bytes) return out
            allocated.decrementAndGet()
        }
        // A null return tells the caller to skip this frame.
        if (allocated.get() >= POOL) return null // не больше POOL буферов сразу
        allocated.incrementAndGet()
        return ByteArray(bytes)
    }

    private fun count(t0: Long) {
        frameCount.incrementAndGet()
        frameNs += System.nanoTime() - t0
    }

    private fun fail(e: Throwable?) {
        if (disposed) return // после dispose ошибку не шлём
        // Uses the message, then the exception class name, then a fixed word when e is null.
        val msg = e?.message ?: e?.javaClass?.simpleName ?: "ошибка"
        Log.w(TAG, "ролик не играет: $msg")
        listener.onError(msg)
    }

    private companion object {
        const val TAG = "XionVideo"

        /** Наименьший промежуток между снимками, около 1/31 секунды. */
        const val FRAME_NS = 32_258_064L

        /** Сколько снимков сделать после перемотки, смены размера или состояния. */
        const val SNAPS_AFTER_CHANGE = 15

        /** Предел буферов кадров в обороте. */
        const val POOL = 3

        /** Громкость при выключенном звуке. */
        const val SILENT = 0.0001
    }
}
