/*
 * Declares a frame stage whose sink is nullable, so a stage can exist with no output;
 * onFrameCaptured is its only input.
 */
package ru.garsario.garsario.core.calls.engine

import dev.onvoid.webrtc.media.video.VideoFrame
import dev.onvoid.webrtc.media.video.VideoTrackSink

/**
 * A stage between a video source and its track: it gets every captured frame and hands the frames
 * to send to its sink. webrtc-java has no such hook on a source; [WebRtcBackend] builds the path
 * from a track sink and a CustomVideoSource.
 */
interface VideoProcessor {
    fun setSink(sink: VideoTrackSink?)
    fun onFrameCaptured(frame: VideoFrame)
}
