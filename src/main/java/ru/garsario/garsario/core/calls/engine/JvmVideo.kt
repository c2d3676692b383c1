package ru.garsario.garsario.core.calls.engine

import dev.onvoid.webrtc.media.video.VideoTrack
import java.util.concurrent.ConcurrentHashMap

/**
 * Платформенная [RtcVideo]-ручка для JVM: трек webrtc-java ([VideoTrack]) плюс
 * по одному [FrameConverter] на каждый [RtcVideoSink].
 */
class JvmVideo(private val track: VideoTrack) : RtcVideo {
    /** [RtcVideoSink] → его конвертер; карта нужна и для `removeSink`, и чтобы
     *  снять все sink'и в [release]. */
    private val sinks = ConcurrentHashMap<RtcVideoSink, FrameConverter>()

    @Volatile private var released = false

    override fun addSink(sink: RtcVideoSink) {
        if (released) return
        val conv = FrameConverter(sink)
        // An already registered sink keeps its first converter, and the new one is discarded
        // without touching the track.
        if (sinks.putIfAbsent(sink, conv) != null) return
        try {
            track.addSink(conv)
        } catch (t: Throwable) {
            // Roll back so a later addSink can retry and release never removes a converter the
            // track did not accept.
            sinks.remove(sink)
        }
    }

    override fun removeSink(sink: RtcVideoSink) {
        // The entry is removed before the track call, so it is gone even if removeSink throws.
        val conv = sinks.remove(sink) ?: return
        if (released) return // после release все sink'и уже сняты с трека
        try {
            track.removeSink(conv)
        } catch (_: Throwable) { }
    }

    /** Идемпотентно: повторный вызов — no-op. */
    fun release() {
        if (released) return
        released = true
        // снять с трека все зарегистрированные конвертеры
        for (conv in sinks.values) {
            try {
                track.removeSink(conv)
            } catch (_: Throwable) { }
        }
        sinks.clear()
    }
}
