/*
 * Applies the selected camera effect to captured WebRTC frames on a background worker and forwards
 * the results to a sink. Capture callbacks, under one lock, keep only the newest frame as pending
 * work, tagged with a generation number and a settings snapshot. A single daemon worker drains
 * that work, renders it, and delivers the result only if the work is still valid. Any change of
 * sink, activity, selection or frame shape bumps the generation and drops pending work, so stale
 * results are discarded. Pacing adapts: the gap between accepted frames follows 1.5 times the
 * render time, with a one-second back-off after a failure.
 */
package ru.garsario.garsario.core.calls.effects.processing

import dev.onvoid.webrtc.media.video.VideoFrame
import ru.garsario.garsario.core.calls.engine.VideoProcessor
import dev.onvoid.webrtc.media.video.VideoTrackSink
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import ru.garsario.garsario.core.calls.effects.CallEffectsSettings
import ru.garsario.garsario.core.calls.effects.CameraEffectStatus

class CameraEffectsProcessor(
    private val settings: CallEffectsSettings = CallEffectsSettings.shared,
) : VideoProcessor, AutoCloseable {
    /**
     * Lock for the shared fields below; renderer, powerCheckedAt and conservePower are touched
     * only from the worker thread, outside it.
     */
    private val gate = Any()
    private var active = true
    private var closed = false
    private var sink: VideoTrackSink? = null
    /**
     * Bumped by every invalidate; each Work keeps the value it was queued with, so valid() rejects
     * results from earlier state.
     */
    private var generation = 0L
    /**
     * Compared by identity, so a new snapshot object counts as a change even if its contents are
     * equal.
     */
    private var current: CallEffectsSettings.Snapshot? = null
    private var geometry: Geometry? = null
    /**
     * At most one frame waits here; a newer capture releases and replaces it.
     */
    private var pending: Work? = null
    /**
     * True while a drain task is queued or running, so at most one drain is submitted.
     */
    private var scheduled = false
    /**
     * Asks the worker to close the renderer on its own thread.
     */
    private var clearRequested = false
    private var executor: ThreadPoolExecutor? = null
    /**
     * Captures before this nanoTime are dropped; 0 accepts the next frame.
     */
    private var nextFrameAt = 0L
    private var cadenceNs = FRAME_NS
    private var renderer: CameraEffectRenderer? = null
    private var powerCheckedAt = 0L
    private var conservePower = false

    /**
     * Setting the same sink again does nothing; a new sink releases the renderer and makes the
     * next frame report status afresh.
     */
    override fun setSink(sink: VideoTrackSink?) {
        synchronized(gate) {
            if (closed || this.sink === sink) return
            this.sink = sink
            current = null
            invalidate(releaseRenderer = true)
            if (sink == null) settings.clearStatus(this)
        }
    }

    /**
     * Disabling releases the renderer and clears status; enabling only resets pacing and the
     * snapshot.
     */
    fun setActive(enabled: Boolean) {
        synchronized(gate) {
            if (closed || active == enabled) return
            active = enabled
            current = null
            invalidate(releaseRenderer = !enabled)
            if (!enabled) settings.clearStatus(this)
        }
    }

    /**
     * Runs on the capture thread and never renders there: it passes the frame through, drops it
     * for pacing, or queues it.
     */
    override fun onFrameCaptured(frame: VideoFrame) {
        synchronized(gate) {
            val output = sink
            if (output == null || !active || closed) return

            val selected = settings.snapshot
            if (current !== selected) {
                current = selected
                // Switching to off releases the renderer because no rendering follows; switching
                // between effects keeps it.
                invalidate(selected.choice.off)
                if (!selected.choice.off) {
                    settings.status(selected, this, CameraEffectStatus.Preparing)
                }
            }

            if (selected.choice.off) {
                settings.deliver(selected) { output.onVideoFrame(frame) }
                return
            }

            val shape = Geometry(
                frame.buffer.width,
                frame.buffer.height,
                Math.floorMod(frame.rotation, FULL_TURN),
            )
            if (shape != geometry) {
                geometry = shape
                invalidate(releaseRenderer = false)
            }

            val now = System.nanoTime()
            // Subtracting, rather than comparing, survives nanoTime wrap. With 30 fps input and a
            // 66.7 ms cadence, every second frame is accepted, giving about 15 fps.
            if (nextFrameAt != 0L && now - nextFrameAt < 0L) return
            nextFrameAt = now + cadenceNs

            // Retained because the worker uses it after this callback returns; process releases it
            // in its finally.
            frame.retain()
            pending?.frame?.release()
            pending = Work(frame, selected, generation, shape)
            scheduleDrain()
        }
    }

    override fun close() {
        synchronized(gate) {
            if (closed) return
            closed = true
            active = false
            sink = null
            invalidate(releaseRenderer = true)
            settings.clearStatus(this)
            executor?.shutdown()
        }
    }

    /**
     * Must be called under gate. The renderer release is requested only if an executor exists,
     * since only the worker creates a renderer.
     */
    private fun invalidate(releaseRenderer: Boolean) {
        generation += 1
        nextFrameAt = 0L
        cadenceNs = FRAME_NS
        pending?.frame?.release()
        pending = null
        if (releaseRenderer && executor != null) {
            clearRequested = true
            scheduleDrain()
        }
    }

    /**
     * Called under gate. The single-thread executor is created lazily, and its thread ends after 5
     * seconds idle because core timeout is allowed.
     */
    private fun scheduleDrain() {
        if (scheduled) return
        val worker = executor ?: ThreadPoolExecutor(
            1,
            1,
            5,
            TimeUnit.SECONDS,
            LinkedBlockingQueue(),
            ThreadFactory { runnable ->
                Thread(runnable, "xion-camera-effects").apply { isDaemon = true }
            },
        ).also {
            it.allowCoreThreadTimeOut(true)
            executor = it
        }
        scheduled = true
        worker.execute { drain() }
    }

    /**
     * Serves the clear request before pending work. It clears scheduled under the lock only when
     * nothing is pending, so a frame queued meanwhile is either taken here or starts a new drain.
     */
    private fun drain() {
        while (true) {
            val work = synchronized(gate) {
                when {
                    clearRequested -> {
                        clearRequested = false
                        null
                    }

                    else -> {
                        val ready = pending ?: run {
                            scheduled = false
                            return
                        }
                        pending = null
                        ready
                    }
                }
            }
            if (work == null) {
                releaseRenderer()
                continue
            }
            process(work)
        }
    }

    /**
     * The lock is held only for the validity checks and delivery; conversion and rendering run
     * unlocked so captures are not blocked.
     */
    private fun process(work: Work) {
        val started = System.nanoTime()
        var output: VideoFrame? = null
        var failed = false
        try {
            if (!synchronized(gate) { valid(work) }) return
            // The power-saver state is polled at most every 5 seconds; a zero timestamp forces the
            // first check.
            if (started - powerCheckedAt >= POWER_CHECK_NS || powerCheckedAt == 0L) {
                conservePower = WindowsEffectsPower.saverEnabled()
                powerCheckedAt = started
            }
            // In saver mode, or once cadence has slowed to 125 ms or more, frames are limited to
            // 480x360 instead of 640x480.
            val refresh = conservePower ||
                synchronized(gate) { cadenceNs >= SLOW_FRAME_NS }
            val maxWidth = if (refresh) 480 else 640
            val maxHeight = if (refresh) 360 else 480
            val size = FramePixels.fit(
                work.geometry.width,
                work.geometry.height,
                maxWidth,
                maxHeight,
            )
            val pixels = readCameraPixels(
                frame = work.frame,
                width = size.first,
                height = size.second,
                rotation = work.geometry.rotation,
            )
            // At 90 or 270 degrees the pixels come back turned, so the dimensions swap: a 640x480
            // fit becomes a 480x640 output.
            val rotated = work.geometry.rotation % 180 != 0
            val outputWidth = if (rotated) size.second else size.first
            val outputHeight = if (rotated) size.first else size.second
            val effect = renderer ?: CameraEffectRenderer().also { renderer = it }
            val rendered = effect.render(
                pixels,
                outputWidth,
                outputHeight,
                work.selection.choice,
                work.frame.timestampNs,
            )
            val frame = writeCameraFrame(rendered, outputWidth, outputHeight, work.frame.timestampNs)
            output = frame
            synchronized(gate) {
                // Rechecked after rendering; if state changed meanwhile, the result is dropped and
                // freed in finally. Active is reported only with a delivered frame.
                if (!valid(work)) return
                settings.deliver(work.selection) {
                    sink?.onVideoFrame(frame)
                    settings.status(work.selection, this, CameraEffectStatus.Active)
                }
            }
        } catch (error: Exception) {
            failed = true
            releaseRenderer()
            synchronized(gate) {
                if (!valid(work)) return
                // After a failure it reports Unavailable, drops the queued frame and refuses
                // captures for one second.
                cadenceNs = FULL_FRAME_NS
                settings.status(work.selection, this, CameraEffectStatus.Unavailable)
                pending?.frame?.release()
                pending = null
                nextFrameAt = System.nanoTime() + FULL_FRAME_NS
            }
        } catch (error: LinkageError) {
            failed = true
            releaseRenderer()
            synchronized(gate) {
                if (!valid(work)) return
                cadenceNs = FULL_FRAME_NS
                settings.status(work.selection, this, CameraEffectStatus.Unavailable)
                pending?.frame?.release()
                pending = null
                nextFrameAt = System.nanoTime() + FULL_FRAME_NS
            }
        } finally {
            // Runs on every path, including the early returns, so the rendered frame and the
            // retained capture are always released.
            output?.release()
            work.frame.release()
            synchronized(gate) {
                // A failed frame keeps its one-second back-off; otherwise pacing follows the render time.
                if (!failed && valid(work)) {
                    val elapsed = System.nanoTime() - started
                    val floor = if (conservePower) SLOW_FRAME_NS else FRAME_NS
                    // For example, a 40 ms render gives 60 ms, raised to the 66.7 ms floor; a 200
                    // ms render gives 300 ms, capped at 250 ms.
                    cadenceNs = maxOf(floor, (elapsed * 3 / 2).coerceAtMost(MAX_FRAME_NS))
                }
            }
        }
    }

    /**
     * Must be called under gate.
     */
    private fun valid(work: Work): Boolean {
        return active && !closed && generation == work.generation &&
            settings.snapshot === work.selection
    }

    private fun releaseRenderer() {
        try {
            renderer?.close()
        } catch (error: Exception) {
            // Close failures are ignored; the renderer is dropped either way.
        } finally {
            renderer = null
        }
    }

    private data class Geometry(
        val width: Int,
        val height: Int,
        val rotation: Int,
    )

    private data class Work(
        val frame: VideoFrame,
        val selection: CallEffectsSettings.Snapshot,
        val generation: Long,
        val geometry: Geometry,
    )

    companion object {
        /**
         * 66.7 ms is about 15 fps, 125 ms is 8 fps and 250 ms is 4 fps.
         */
        private const val FRAME_NS = 66_666_667L
        private const val SLOW_FRAME_NS = 125_000_000L
        private const val MAX_FRAME_NS = 250_000_000L
        private const val FULL_FRAME_NS = 1_000_000_000L
        private const val POWER_CHECK_NS = 5_000_000_000L
        private const val FULL_TURN = 360
    }
}
