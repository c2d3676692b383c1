package ru.garsario.garsario.core.calls.engine

import dev.onvoid.webrtc.media.FourCC
import dev.onvoid.webrtc.media.video.VideoBufferConverter
import dev.onvoid.webrtc.media.video.VideoFrame
import dev.onvoid.webrtc.media.video.VideoTrackSink

/**
 * Converts incoming I420 video frames into ARGB [RtcFrame]s and hands them to [sink].
 */
class FrameConverter(
    private val sink: RtcVideoSink,
) : VideoTrackSink {
    private var buffer = ByteArray(0)

    override fun onVideoFrame(frame: VideoFrame) {
        // Held until the finally block, so the early return and failed conversions also release
        // it.
        frame.retain()
        try {
            val i420Buffer = frame.buffer
            val w = i420Buffer.getWidth()
            val h = i420Buffer.getHeight()
            if (w <= 0 || h <= 0) return
            // Four bytes per ARGB pixel, e.g. 640x480 needs 1,228,800 bytes.
            val need = w * h * 4
            if (buffer.size != need) buffer = ByteArray(need)
            // The same buffer is reused for every frame of this size.
            VideoBufferConverter.convertFromI420(i420Buffer, buffer, FourCC.ARGB)
            // The sink gets this shared array, which the next frame overwrites.
            sink.onFrame(RtcFrame(w, h, buffer, frame.rotation))
        } catch (e: Throwable) {
            // A frame that fails to convert is dropped.
        } finally {
            frame.release()
        }
    }
}
