/*
 * Converts between WebRTC frames and packed int pixel arrays through FramePixels. readCameraPixels
 * scales a frame's buffer, converts it to I420 and returns rotated pixels. writeCameraFrame fills
 * a new I420 buffer and wraps it as an unrotated frame. Each function releases the native buffers
 * it acquires.
 */
@file:JvmName("CameraEffectsProcessorKt")

package ru.garsario.garsario.core.calls.effects.processing

import dev.onvoid.webrtc.media.video.NativeI420Buffer
import dev.onvoid.webrtc.media.video.VideoFrame

fun readCameraPixels(
    frame: VideoFrame,
    width: Int,
    height: Int,
    rotation: Int,
): IntArray {
    val source = frame.buffer
    // The same-size path retains the source so the outer finally's release balances it, leaving
    // the caller's reference intact.
    val scaled = if (width == source.width && height == source.height) {
        source.retain()
        source
    } else {
        source.cropAndScale(0, 0, source.width, source.height, width, height)
    }
    try {
        val i420 = scaled.toI420()
        try {
            val upright = FramePixels.fromI420(
                width,
                height,
                i420.dataY,
                i420.strideY,
                i420.dataU,
                i420.strideU,
                i420.dataV,
                i420.strideV,
            )
            return FramePixels.rotate(upright, width, height, rotation)
        } finally {
            // toI420 may return the same buffer; releasing only a distinct one avoids releasing it
            // twice with the outer finally.
            if (i420 !== scaled) i420.release()
        }
    } finally {
        scaled.release()
    }
}

fun writeCameraFrame(
    pixels: IntArray,
    width: Int,
    height: Int,
    timestamp: Long,
): VideoFrame {
    val frame = NativeI420Buffer.allocate(width, height)
    try {
        FramePixels.toI420(
            pixels,
            width,
            height,
            frame.dataY,
            frame.strideY,
            frame.dataU,
            frame.strideU,
            frame.dataV,
            frame.strideV,
        )
        // Rotation is 0 because the pixels were already turned on read; the caller owns and must
        // release the returned frame.
        return VideoFrame(frame, 0, timestamp)
    } catch (failure: Throwable) {
        frame.release()
        throw failure
    }
}
