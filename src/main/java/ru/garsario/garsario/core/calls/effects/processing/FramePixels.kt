/*
 * Converts camera frames between planar I420 YUV buffers and packed ARGB int arrays, and provides
 * the ARGB operations used around them: fitting a size into a box, right-angle rotation, a
 * three-pass box blur and mask-driven blending of camera over background. Every pixel array is
 * row-major, with index y * width + x. Every result is a new array, except rotate by 0, which
 * returns its input. fromI420 and toI420 use absolute indices from each buffer's current position,
 * and only after checkPlane confirms that the strides and remaining bytes cover every plane.
 */
package ru.garsario.garsario.core.calls.effects.processing

import java.nio.ByteBuffer
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Holds no state, so every result depends only on the arguments.
 */
internal object FramePixels {
    /**
     * Scales down to fit a longEdge x shortEdge box and never scales up. 1920x1080 gives
     * min(640/1920, 480/1080) = 0.333, so 640x360.
     */
    fun fit(
        width: Int,
        height: Int,
        longEdge: Int = 640,
        shortEdge: Int = 480,
    ): Pair<Int, Int> {
        // Non-positive sizes throw IllegalArgumentException.
        require(width > 0 && height > 0)
        // The outer min with 1.0 is what blocks upscaling. 320x240 gives min(1, min(2, 2)) = 1, so
        // the size is kept.
        val scale = min(
            1.0,
            min(
                longEdge.toDouble() / max(width, height),
                shortEdge.toDouble() / min(width, height),
            ),
        )
        // Sizes are truncated, and each is kept at least 1 so extreme aspect ratios cannot produce
        // a zero side. 10000x1 gives 640x1.
        return max(1, (width * scale).toInt()) to max(1, (height * scale).toInt())
    }

    // Integer BT.601 limited-range YUV to RGB conversion.
    fun fromI420(
        width: Int, height: Int,
        y: ByteBuffer, sy: Int,
        u: ByteBuffer, su: Int,
        v: ByteBuffer, sv: Int,
    ): IntArray {
        // All three planes are validated before any pixel is read, so a short buffer throws
        // instead of returning a partial frame.
        checkPlane(y, sy, width, height)
        // Chroma planes are half size rounded up, so a width of 5 needs 3 chroma columns.
        checkPlane(u, su, (width + 1) / 2, (height + 1) / 2)
        checkPlane(v, sv, (width + 1) / 2, (height + 1) / 2)
        // Offsets are taken from the current positions, and absolute get/put never move them.
        val yp = y.position()
        val up = u.position()
        val vp = v.position()

        // Each output index is split back into row and column. Chroma is read at row / 2 and col /
        // 2, so every 2x2 block shares one U sample and one V sample.
        return IntArray(width * height) { index ->
            val row = index / width
            val col = index % width
            // Masking with 0xff undoes byte sign extension. Limited-range input can overshoot
            // 0..255, and argb clamps it.
            val yy = (y.get(yp + row * sy + col).toInt() and 0xff) - 16
            // Subtracting 128 centres chroma on zero, so cb and cr range over -128..127.
            val cb = (u.get(up + (row / 2) * su + col / 2).toInt() and 0xff) - 128
            val cr = (v.get(vp + (row / 2) * sv + col / 2).toInt() and 0xff) - 128
            // The coefficients are scaled by 256 and +128 rounds before the shift. Example: Y =
            // 235, U = V = 128 gives yy = 219, and (298 * 219 + 128) shr 8 = 255 on every channel,
            // which is white.
            argb(
                (298 * yy + 409 * cr + 128) shr 8,
                (298 * yy - 100 * cb - 208 * cr + 128) shr 8,
                (298 * yy + 516 * cb + 128) shr 8,
            )
        }
    }

    // Chroma planes are filled from the average of each 2x2 pixel block.
    fun toI420(
        pixels: IntArray, width: Int, height: Int,
        y: ByteBuffer, sy: Int,
        u: ByteBuffer, su: Int,
        v: ByteBuffer, sv: Int,
    ) {
        // A size mismatch or a short plane throws before any byte is written, so the output
        // buffers are never left half filled.
        require(pixels.size == width * height)
        checkPlane(y, sy, width, height)
        checkPlane(u, su, (width + 1) / 2, (height + 1) / 2)
        checkPlane(v, sv, (width + 1) / 2, (height + 1) / 2)
        val yp = y.position()
        val up = u.position()
        val vp = v.position()
        for (row in 0 until height) {
            for (col in 0 until width) {
                val p = pixels[row * width + col]
                // Example: white gives (220 * 255 + 128) shr 8 = 219, plus 16 makes 235. Black
                // gives 0 + 16 = 16.
                val yy = ((66 * red(p) + 129 * green(p) + 25 * blue(p) + 128) shr 8) + 16
                // Luma is clamped to the 16..235 limited range.
                y.put(yp + row * sy + col, yy.coerceIn(16, 235).toByte())
            }
        }
        // There is one chroma sample per 2x2 block. At odd edges only in-bounds pixels count, so n
        // is 1..4 and never zero.
        for (row in 0 until height step 2) {
            for (col in 0 until width step 2) {
                var r = 0
                var g = 0
                var b = 0
                var n = 0
                for (dy in 0 until 2) for (dx in 0 until 2)
                    if (row + dy < height && col + dx < width) {
                        val p = pixels[(row + dy) * width + col + dx]
                        r += red(p); g += green(p); b += blue(p); n++
                    }
                // Adding n/2 rounds the average instead of truncating it.
                r = (r + n / 2) / n
                g = (g + n / 2) / n
                b = (b + n / 2) / n
                // The averaged colour gets BT.601 weights scaled by 256 and is clamped to the
                // 16..240 chroma range. For any grey, r = g = b, so both weighted sums are 0 and U
                // = V = 128.
                u.put(up + (row / 2) * su + col / 2, (((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128).coerceIn(16, 240).toByte())
                v.put(vp + (row / 2) * sv + col / 2, (((112 * r - 94 * g - 18 * b + 128) shr 8) + 128).coerceIn(16, 240).toByte())
            }
        }
    }

    /**
     * 90 turns the image clockwise. For 90 and 270 the output is height wide and width tall.
     */
    fun rotate(pixels: IntArray, width: Int, height: Int, rotation: Int): IntArray {
        // Any other rotation, or a pixel count that is not width * height, throws
        // IllegalArgumentException.
        require(rotation in setOf(0, 90, 180, 270) && pixels.size == width * height)
        // Returns the input array itself, not a copy.
        if (rotation == 0) return pixels
        // ow is the output width: width for 180, and height for 90 and 270.
        val ow = if (rotation % 180 == 0) width else height
        val out = IntArray(pixels.size)
        // Each source pixel is scattered to its rotated index. Example: for 90 on a 3 wide, 2 tall
        // image, ow = 2, and source (0, 0) goes to 0 * 2 + 2 - 1 - 0 = 1, the top-right pixel of
        // the 2 wide output.
        for (y in 0 until height) for (x in 0 until width) {
            val target = when (rotation) {
                90 -> x * ow + height - 1 - y
                180 -> (height - 1 - y) * ow + width - 1 - x
                else -> (width - 1 - x) * ow + y
            }
            out[target] = pixels[y * width + x]
        }
        return out
    }

    // Mixes camera over background using a bilinearly sampled mask eased with smoothstep.
    fun blend(
        camera: IntArray, background: IntArray, width: Int, height: Int,
        mask: FloatArray, mw: Int, mh: Int,
    ): IntArray {
        // The mask may have any size and is stretched over the frame. Empty frames or masks throw.
        require(width > 0 && height > 0 && mw > 0 && mh > 0)
        require(camera.size == width * height && background.size == camera.size && mask.size == mw * mh)
        return IntArray(camera.size) { i ->
            val fx = (((i % width) + 0.5f) * mw / width - 0.5f).coerceIn(0f, (mw - 1).toFloat())
            val fy = (((i / width) + 0.5f) * mh / height - 0.5f).coerceIn(0f, (mh - 1).toFloat())
            val x = floor(fx).toInt()
            val y = floor(fy).toInt()
            val dx = fx - x
            val dy = fy - y
            // Bilinear interpolation blends horizontally on rows y and y + 1, and the next step
            // blends those two vertically. The min calls reuse the last row or column at the far
            // edge, where the weight toward it is zero anyway.
            val top = sample(mask, mw, x, y) * (1 - dx) + sample(mask, mw, min(x + 1, mw - 1), y) * dx
            val bottom = sample(mask, mw, x, min(y + 1, mh - 1)) * (1 - dx) +
                sample(mask, mw, min(x + 1, mw - 1), min(y + 1, mh - 1)) * dx
            // Stretches mask values 0.08..0.92 to 0..1, so the ends snap fully to background or
            // camera.
            val raw = (top * (1 - dy) + bottom * dy - 0.08f) / 0.84f
            val t = raw.coerceIn(0f, 1f)
            // Smoothstep is scaled to 0..256, where 256 is pure camera. t = 0.5 gives 128.
            val alpha = (t * t * (3 - 2 * t) * 256).roundToInt()
            val p = camera[i]
            val q = background[i]
            // Integer mix with alpha out of 256, rounded by +128. An alpha of 256 returns the
            // camera channel exactly and an alpha of 0 the background channel.
            argb(
                (red(p) * alpha + red(q) * (256 - alpha) + 128) shr 8,
                (green(p) * alpha + green(q) * (256 - alpha) + 128) shr 8,
                (blue(p) * alpha + blue(q) * (256 - alpha) + 128) shr 8,
            )
        }
    }

    /**
     * Runs three rounds of horizontal and vertical box passes, and the repeated box filter
     * approximates a Gaussian blur.
     */
    fun blur(pixels: IntArray, width: Int, height: Int): IntArray {
        require(pixels.size == width * height && width > 0 && height > 0)
        // The input is never written.
        var source = pixels.copyOf()
        // Uses a radius of at least 3. A 720 short edge gives 25.
        val radius = max(3, min(width, height) / 28)
        repeat(3) {
            val horizontal = IntArray(source.size)
            // Fresh arrays each round mean that box never reads the array it is writing.
            val vertical = IntArray(source.size)
            box(source, horizontal, width, height, radius)
            // Sizes are swapped because box writes transposed. After both calls the image is
            // upright again.
            box(horizontal, vertical, height, width, radius)
            source = vertical
        }
        return source
    }

    // Running-sum box filter along rows; output is written transposed so a second pass blurs columns.
    private fun box(src: IntArray, dst: IntArray, width: Int, height: Int, radius: Int) {
        // count is the window size. The running sums always hold exactly count samples, because
        // edge reads are clamped rather than skipped.
        val count = radius * 2 + 1
        for (y in 0 until height) {
            var r = 0
            var g = 0
            var b = 0
            // Out-of-range x reads the nearest edge pixel.
            fun acc(x: Int, sign: Int) {
                // Because the index is clamped, the priming loop at x = 0 adds the first pixel
                // radius + 1 times.
                val p = src[y * width + x.coerceIn(0, width - 1)]
                r += red(p) * sign
                g += green(p) * sign
                b += blue(p) * sign
            }
            // Primes the window centred on x = 0.
            for (x in -radius..radius) acc(x, 1)
            for (x in 0 until width) {
                // The result for (x, y) goes to (y, x) in a height-wide array, which is the
                // transpose.
                dst[x * height + y] = argb(r / count, g / count, b / count)
                // Slides the window one pixel: drops the left sample and adds the next one on the
                // right.
                acc(x - radius, -1)
                acc(x + radius + 1, 1)
            }
        }
    }

    /**
     * Uses Long math so large strides don't overflow. The last row needs only width bytes.
     */
    private fun checkPlane(buffer: ByteBuffer, stride: Int, width: Int, height: Int) =
        require(width > 0 && height > 0 && stride >= width && buffer.remaining() >= (height - 1L) * stride + width)
    /**
     * Named infix calls apply left to right, so the shift happens before the 0xff mask.
     */
    private fun red(p: Int) = p ushr 16 and 0xff
    private fun green(p: Int) = p ushr 8 and 0xff
    private fun blue(p: Int) = p and 0xff
    /**
     * Clamps each channel to 0..255 and always sets alpha to 0xff.
     */
    private fun argb(r: Int, g: Int, b: Int) =
        (0xff shl 24) or (r.coerceIn(0, 255) shl 16) or (g.coerceIn(0, 255) shl 8) or b.coerceIn(0, 255)
    /**
     * Non-finite mask values count as 0, meaning background.
     */
    private fun sample(mask: FloatArray, mw: Int, sx: Int, sy: Int) =
        mask[sy * mw + sx].takeIf { it.isFinite() }?.coerceIn(0f, 1f) ?: 0f
}
