/*
 * Works on 16-bit little-endian PCM. window turns a start time into a byte offset and, at faster
 * speeds, time-compresses the remaining audio through stretch. mono averages stereo frames into
 * one channel. stretch rebuilds the audio hop by hop: it searches near the speed-scaled input
 * position for the segment that best matches what is already written, then crossfades that segment
 * in.
 */
package ru.garsario.garsario.feature.chats.ui.media.voice

import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * The overlap-add stretcher below preserves tone instead of resampling, which would raise pitch.
 */
internal object VoicePcmStretch {
    internal data class Window(val bytes: ByteArray, val offset: Int, val length: Int)

    fun window(
        pcm: ByteArray,
        rate: Float,
        startMs: Long,
        speed: Double,
        checkCancelled: () -> Unit = {},
    ): Window {
        require(rate.isFinite() && rate >= 1f)
        require(pcm.size % 2 == 0)
        require(speed == 1.0 || speed == 1.5 || speed == 2.0)
        checkCancelled()
        // Milliseconds become a sample index, clamped to the sample count and then doubled to an
        // even byte offset; for example, 500 ms at 16000 Hz gives byte 16000.
        val start = (startMs.coerceAtLeast(0L).toDouble() * rate / 1_000.0)
            .coerceAtMost((pcm.size / 2).toDouble())
            .toInt() * 2
        // At normal speed the caller's array is returned uncopied, with the offset set past the
        // skipped bytes.
        if (speed == 1.0) return Window(pcm, start, pcm.size - start)
        val stretched = stretch(pcm.copyOfRange(start, pcm.size), rate.toInt(), speed, checkCancelled)
        return Window(stretched, 0, stretched.size)
    }

    fun mono(pcm: ByteArray, channels: Int): ByteArray {
        require(channels in 1..2)
        require(pcm.size % (channels * 2) == 0)
        if (channels == 1) return pcm
        return ByteArray(pcm.size / 2).also { result ->
            for (i in 0 until pcm.size / 4) {
                // Left and right are averaged as signed samples, so the result stays within 16-bit
                // range.
                val mixed = (sample(pcm, i * 4) + sample(pcm, i * 4 + 2)) / 2
                result[i * 2] = mixed.toByte()
                result[i * 2 + 1] = (mixed shr 8).toByte()
            }
        }
    }

    fun stretch(
        pcm: ByteArray,
        rate: Int,
        speed: Double,
        checkCancelled: () -> Unit = {},
    ): ByteArray {
        require(rate > 0)
        require(pcm.size % 2 == 0)
        require(speed == 1.0 || speed == 1.5 || speed == 2.0)
        if (speed == 1.0 || pcm.isEmpty()) return pcm.copyOf()
        val input = ShortArray(pcm.size / 2) { index ->
            ((pcm[index * 2].toInt() and 0xff) or (pcm[index * 2 + 1].toInt() shl 8)).toShort()
        }
        // Hops are 20 ms and windows 40 ms, and the search reaches 8 ms either way; at 16000 Hz
        // that is 320, 640 and 128 samples.
        val hop = (rate / 50).coerceAtLeast(1)
        val window = hop * 2
        // Output length is the input length divided by speed; for example, 32000 samples at 2.0
        // become 16000.
        val output = ShortArray((input.size / speed).roundToInt())
        val maxSearch = (rate * 0.008).toInt()

        // The first window is copied unchanged, so the first overlap has audio to match against.
        input.copyInto(output, endIndex = min(window, min(output.size, input.size)))
        var outputCenter = hop
        while (outputCenter < output.size) {
            checkCancelled()
            val desired = (outputCenter * speed).roundToInt()
            val lower = (desired - maxSearch).coerceAtLeast(0).coerceAtMost(input.size - 1)
            // Both bounds stay inside the input and upper is never below lower, so the candidate
            // range always holds at least one position.
            val upper = (desired + maxSearch).coerceAtMost((input.size - window).coerceAtLeast(lower))
            val overlap = min(hop, output.size - outputCenter)
            var bestCenter = lower
            var bestScore = Double.NEGATIVE_INFINITY
            for (candidate in lower..upper) {
                var cross = 0.0
                // Both powers start at 1.0, so silent segments never cause a division by zero.
                var currentPower = 1.0
                var previousPower = 1.0
                // Only every fourth sample is compared, which cuts the cost of the search.
                for (i in 0 until overlap step 4) {
                    if (candidate + i >= input.size) break
                    val previous = output[outputCenter + i].toDouble()
                    val current = input[candidate + i].toDouble()
                    cross += previous * current
                    currentPower += current * current
                    previousPower += previous * previous
                }
                val normalized = cross / sqrt(currentPower * previousPower)
                // A tiny distance penalty breaks ties in favour of the desired position.
                val score = normalized - abs(candidate - desired) * 0.00000001
                if (score > bestScore) {
                    bestScore = score
                    bestCenter = candidate
                }
            }

            val write = min(window, min(output.size - outputCenter, input.size - bestCenter))
            for (i in 0 until write) {
                val source = input[bestCenter + i].toDouble()
                // Within the overlap the old output fades out linearly while the new segment fades
                // in; halfway through a 320-sample hop each contributes half.
                output[outputCenter + i] = if (i < overlap) {
                    val fade = i.toDouble() / hop
                    (output[outputCenter + i] * (1.0 - fade) + source * fade)
                        .roundToInt()
                        .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
                        .toShort()
                } else {
                    // Past the overlap the segment is copied raw, and the next hop crossfades over
                    // it.
                    source.toInt().toShort()
                }
            }
            outputCenter += hop
        }

        // Samples are written back low byte first, matching the input layout.
        return ByteArray(output.size * 2).also { result ->
            output.indices.forEach { i ->
                val value = output[i].toInt()
                result[i * 2] = value.toByte()
                result[i * 2 + 1] = (value shr 8).toByte()
            }
        }
    }

    private fun sample(pcm: ByteArray, at: Int): Int =
        ((pcm[at].toInt() and 0xff) or (pcm[at + 1].toInt() shl 8)).toShort().toInt()
}
