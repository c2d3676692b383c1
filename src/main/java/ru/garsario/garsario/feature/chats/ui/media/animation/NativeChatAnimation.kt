/*
 * Decodes image bytes into one fully rendered bitmap per frame plus a loop count, and owns those
 * bitmaps until close. decode first takes the expected size, per-frame delays and GIF flag from
 * ChatAnimationLimits.inspect, checks that the codec agrees, then reads each frame into its own
 * N32 bitmap. On any failure every bitmap allocated so far is closed, either on its own or through
 * the collected list, so a failed decode leaves none open.
 */
package ru.garsario.garsario.feature.chats.ui.media.animation

import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.Codec
import org.jetbrains.skia.Data

/**
 * Owns the decoded frame bitmaps, which close releases.
 */
class NativeChatAnimation private constructor(
    val info: ChatAnimationInfo,
    val frames: List<Bitmap>,
    val loops: Int,
) : AutoCloseable {
    private var closed = false

    override fun close() {
        // Repeated close calls free the bitmaps only once.
        if (!closed) {
            closed = true
            frames.forEach(Bitmap::close)
        }
    }

    /**
     * The frame index and coordinates are passed on unchecked, so an out-of-range frame throws
     * from the list.
     */
    internal fun pixel(frame: Int, x: Int, y: Int): Int = frames[frame].getColor(x, y)

    companion object {
        // current runs once before each frame is decoded. An exception it throws aborts the
        // decode, and the frames read so far are closed.
        fun decode(bytes: ByteArray, current: () -> Unit = {}): NativeChatAnimation {
            val info = ChatAnimationLimits.inspect(bytes)
            val bitmaps = mutableListOf<Bitmap>()
            try {
                // use closes the data and the codec once the loop count is computed. The bitmaps
                // outlive both because readPixels draws into bitmaps that this code allocated.
                val loops = Data.makeFromBytes(bytes).use { data ->
                    Codec.makeFromData(data).use { codec ->
                        require(codec.width == info.width && codec.height == info.height)
                        // A still image may report zero frames, so it counts as one.
                        require(codec.frameCount.coerceAtLeast(1) == info.delaysMs.size)
                        // There is one delay per frame, so the delay list length is the frame
                        // count, already matched against the codec above.
                        repeat(info.delaysMs.size) { index ->
                            current()
                            // Truncated GIF frames are rejected.
                            require(!info.gif || codec.getFrameInfo(index).isFullyReceived)
                            val bitmap = Bitmap()
                            try {
                                // A false result means allocation failed, and check turns it into
                                // an exception so the bitmap is closed below.
                                check(bitmap.allocN32Pixels(info.width, info.height, false))
                                // Cleared to transparent before the frame is drawn into it.
                                bitmap.erase(0)
                                codec.readPixels(bitmap, index)
                                bitmap.setImmutable()
                                bitmaps += bitmap
                            } catch (failure: Throwable) {
                                // A bitmap not yet added to bitmaps is closed here. Once added,
                                // the outer catch closes it instead.
                                bitmap.close()
                                throw failure
                            }
                        }
                        // Animated GIFs loop at most three times and no longer than the total duration limit.
                        val repetitions = codec.repetitionCount
                        // A negative repetition count gives 3 loops, and 0 gives 1. Delays summing
                        // to 12000 ms cap it at 30000 / 12000 = 2.
                        if (!info.gif || info.delaysMs.size == 1) 1 else
                            minOf(
                                if (repetitions < 0) 3 else (repetitions + 1L).coerceAtMost(3L).toInt(),
                                (30_000 / info.delaysMs.sum()).coerceAtLeast(1),
                            )
                    }
                }
                // toList copies, so later changes to the local builder cannot reach frames.
                return NativeChatAnimation(info, bitmaps.toList(), loops)
            } catch (failure: Throwable) {
                // Frames decoded before a failure are released.
                bitmaps.forEach(Bitmap::close)
                throw failure
            }
        }
    }
}
