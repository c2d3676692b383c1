/*
 * Applies per-frame effects to ARGB frames of at most 640 px per side: face-anchored warps, chosen
 * by id from a table of lenses, and full-frame colour styles, also chosen by id. A warp maps each
 * output pixel inside a face's envelope backward through the lenses and bilinearly samples the
 * source, and warpForeground also resamples a person mask to frame size, warps it the same way and
 * exposes it as foregroundAlpha. style first fills a luminance array and then derives each pixel
 * from luminance, neighbour edges, a time tick and fixed palettes. Results live in scratch arrays
 * owned by the instance, so callers must use or copy them before the next call.
 */
package ru.garsario.garsario.core.calls.effects.processing

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * CPU pixel effects: face-relative warps and full-frame styles applied to ARGB frames.
 */
class PixelEffects {
    /**
     * Scratch buffers are reallocated only when the frame size changes. The arrays returned by
     * warp and style are these buffers, so their contents change on the next call.
     */
    private var warped = IntArray(0)
    private var filtered = IntArray(0)
    /**
     * Luma 0..255 of the frame most recently styled. Edge detection and several styles read it.
     */
    private var luminance = IntArray(0)
    /**
     * Frame-sized mask that warpForeground fills and that foregroundAlpha wraps.
     */
    private var alphaScratch = FloatArray(0)

    /**
     * Non-null only after warpForeground ran with a known id and at least one face, because
     * warpImpl resets it to null at the start of every call.
     */
    var foregroundAlpha: PersonAlpha? = null
        private set

    /**
     * Drops the scratch arrays so the next call reallocates them. Arrays already handed out keep
     * their contents, because they are no longer reused.
     */
    fun clear() {
        warped = IntArray(0)
        filtered = IntArray(0)
        luminance = IntArray(0)
        alphaScratch = FloatArray(0)
        foregroundAlpha = null
    }

    /**
     * Returns the source array itself for an unknown id or an empty face list, and otherwise the
     * shared warped buffer.
     */
    fun warp(
        source: IntArray,
        width: Int,
        height: Int,
        id: String,
        faces: List<FacePose>,
        timestampNs: Long
    ): IntArray = warpImpl(source, width, height, id, faces, timestampNs, null)

    /**
     * Same path as warp, but alpha must be 1..640 per side with a matching value count, and
     * foregroundAlpha is left holding the warped mask when faces are present.
     */
    fun warpForeground(
        source: IntArray,
        width: Int,
        height: Int,
        id: String,
        faces: List<FacePose>,
        timestampNs: Long,
        alpha: PersonAlpha
    ): IntArray = warpImpl(source, width, height, id, faces, timestampNs, alpha)

    private fun warpImpl(
        source: IntArray,
        width: Int,
        height: Int,
        id: String,
        faces: List<FacePose>,
        timestampNs: Long,
        alpha: PersonAlpha?
    ): IntArray {
        // Reset first so a mask from an earlier frame never outlives an early return.
        foregroundAlpha = null
        // An unknown id returns the input unchecked. The returned array is otherwise the shared
        // warped buffer, which the next call overwrites.
        val recipe = warps[id] ?: return source
        checkSize(source, width, height)
        // No faces means nothing to warp, so the untouched source is returned and foregroundAlpha
        // stays null.
        if (faces.isEmpty()) return source
        // Reallocated only when the pixel count changes, so same-sized frames reuse the array.
        if (warped.size != source.size) warped = IntArray(source.size)
        // Copy first so everything outside the lenses matches the source.
        source.copyInto(warped)
        if (alpha != null) {
            // The mask size is independent of the frame size. An out-of-range or mismatched mask
            // throws IllegalArgumentException.
            require(
                alpha.width in 1..640 &&
                    alpha.height in 1..640 &&
                    alpha.values.size == alpha.width * alpha.height
            )
            // Reallocated only when the pixel count changes. A PersonAlpha from an earlier call
            // may share this array and sees it overwritten.
            if (alphaScratch.size != source.size) alphaScratch = FloatArray(source.size)
            // Resample the mask to frame size before the warp moves parts of it.
            for (y in 0 until height) for (x in 0 until width) {
                // sampleAlpha takes pixel indices and adds the half-pixel offset itself.
                alphaScratch[y * width + x] = sampleAlpha(alpha, x.toFloat(), y.toFloat(), width, height)
            }
            // Wraps alphaScratch itself. The warp loop below still edits it, and the next call
            // reuses it.
            foregroundAlpha = PersonAlpha(alphaScratch, width, height)
        }
        // Animation phase cycling once every six seconds.
        val phase = (timestampNs.coerceAtLeast(0L) % 6_000_000_000L / 6e9 * Math.PI * 2).toFloat()
        // Only the first three faces with finite, plausible geometry are warped.
        for (face in faces.take(3)) {
            // Example: in a 640×480 frame, faces narrower than 8 px or wider than 2560 px are
            // skipped, as are faces with any NaN or infinite field.
            if (
                !face.x.isFinite() ||
                !face.y.isFinite() ||
                !face.width.isFinite() ||
                !face.roll.isFinite() ||
                face.width < 8f ||
                face.width > max(width, height) * 4f
            ) continue
            // Degrees to radians; % 360 keeps large rolls small before the conversion.
            val angle = face.roll % 360f * 0.017453292f
            // c and s rotate face-local units into frame space. The inverse mapping below uses the
            // same pair with s negated.
            val c = cos(angle)
            val s = sin(angle)
            // Example: a 200 px wide face gives scale 0.2, so a lens radius of 200 units covers 40
            // px.
            val scale = face.width / 1_000f
            // Multiplying frame offsets by inverse turns pixels into face-local units. A 200 px
            // face gives 5 units per pixel.
            val inverse = 1f / scale
            // Bounding box of the rotated face-local envelope.
            var left = Float.POSITIVE_INFINITY
            var top = Float.POSITIVE_INFINITY
            var right = Float.NEGATIVE_INFINITY
            var bottom = Float.NEGATIVE_INFINITY
            // This box spans every lens ellipse in the warps table, for example warp_wave reaches
            // y = 110 + 880 = 990 and warp_tiny_head x = ±680, so pixels outside it could never
            // change. A lens reaching past ±760 or -900..1030 needs a wider envelope.
            for (lx in floatArrayOf(-760f, 760f)) for (ly in floatArrayOf(-900f, 1_030f)) {
                // Each envelope corner goes through the same forward mapping used for sampling
                // below: rotation by roll, scaling, then a move to the face centre.
                val gx = face.x + (lx * c - ly * s) * scale
                val gy = face.y + (lx * s + ly * c) * scale
                left = min(left, gx)
                right = max(right, gx)
                top = min(top, gy)
                bottom = max(bottom, gy)
            }
            // toInt truncates toward zero, and the clamp keeps the loop bounds inside 0..width
            // even for faces far off screen.
            val x0 = left.toInt().coerceIn(0, width)
            // +1 keeps the partly covered last column. Clamping to the frame also handles faces
            // partly off screen.
            val x1 = (right.toInt() + 1).coerceIn(0, width)
            val y0 = top.toInt().coerceIn(0, height)
            val y1 = (bottom.toInt() + 1).coerceIn(0, height)
            for (y in y0 until y1) for (x in x0 until x1) {
                // Backward mapping: each output pixel centre is rotated by -roll into face-local
                // units (face width = 1000), pushed through the lenses, then mapped back to a
                // source position, so the output has no holes.
                val dx = (x + 0.5f - face.x) * inverse
                val dy = (y + 0.5f - face.y) * inverse
                // px and py are this pixel's face-local coordinates, and the lenses transform them
                // in place.
                var px = dx * c + dy * s
                var py = -dx * s + dy * c
                var changed = false
                // Lenses apply in sequence in face-local units; the squared falloff reaches zero
                // at each ellipse edge.
                for (lens in recipe) {
                    // qx and qy place the point in lens-normalised units, where the ellipse
                    // becomes the unit circle.
                    val qx = (px - lens.x) / lens.rx
                    val qy = (py - lens.y) / lens.ry
                    val distanceSquared = qx * qx + qy * qy
                    // A point on or outside the ellipse is left as it is for this lens, though a
                    // later lens may still move it.
                    if (distanceSquared >= 1f) continue
                    // Falloff is (1 - d)²: 1 at the lens centre, 0.25 at half radius, 0 at the
                    // edge, so a lens never leaves a seam.
                    val edge = 1f - sqrt(distanceSquared)
                    val soft = edge * edge
                    val fromX = px - lens.x
                    val fromY = py - lens.y
                    when (lens.kind) {
                        // Rotates in normalised ellipse space by up to amountX radians at the
                        // centre, fading to none at the edge.
                        1 -> {
                            val theta = soft * lens.amountX
                            val cc = cos(theta)
                            val ss = sin(theta)
                            px = lens.x + (qx * cc - qy * ss) * lens.rx
                            py = lens.y + (qx * ss + qy * cc) * lens.ry
                        }
                        2 -> {
                            // Moving the sample point by +amount shows content shifted the
                            // opposite way.
                            px += lens.amountX * soft
                            py += lens.amountY * soft
                        }
                        3 -> {
                            // py uses the px just updated, so swapping these two lines changes the
                            // wave.
                            px += sin(py * 0.014f + phase) * lens.amountX * soft
                            py += sin(px * 0.011f - phase) * lens.amountY * soft
                        }
                        4 -> {
                            // Works like the default scaling lens, but the amounts oscillate with
                            // phase, by up to 0.15 horizontally and 0.12 vertically, so the bulge
                            // pulses over the six-second cycle.
                            val bx = 1f - soft * (lens.amountX + sin(phase) * 0.15f)
                            val by = 1f - soft * (lens.amountY + cos(phase) * 0.12f)
                            px = lens.x + fromX * bx * bx
                            py = lens.y + fromY * by * by
                        }
                        else -> {
                            // The offset from the lens centre is scaled by (1 - soft * amount)²,
                            // so a positive amount samples nearer the centre and magnifies, and a
                            // negative one shrinks. Example: amount 0.55 at the centre gives 0.45²
                            // ≈ 0.2.
                            val bx = 1f - soft * lens.amountX
                            val by = 1f - soft * lens.amountY
                            px = lens.x + fromX * bx * bx
                            py = lens.y + fromY * by * by
                        }
                    }
                    // Set even when the net move is zero, so every covered pixel is resampled.
                    changed = true
                }
                // Pixels no lens touched keep the copied source value and are not resampled.
                if (!changed) continue
                // The -0.5 turns a pixel-centre position back into the index coordinates that
                // sample expects.
                val sx = face.x + (px * c - py * s) * scale - .5f
                val sy = face.y + (px * s + py * c) * scale - .5f
                // Reads the original source, not warped, so where two faces' envelopes overlap,
                // the later face's result replaces the earlier one.
                warped[y * width + x] = sample(source, width, height, sx, sy)
                if (alpha != null) {
                    // The mask gets the same mapping, so it stays aligned with the moved pixels.
                    alphaScratch[y * width + x] = sampleAlpha(alpha, sx, sy, width, height)
                }
            }
        }
        // Pixels outside every face's lenses still hold the values copied from source.
        return warped
    }

    /**
     * Returns the source array for an unknown id, and otherwise the shared filtered buffer, which
     * the next call overwrites.
     */
    fun style(source: IntArray, width: Int, height: Int, id: String, timestampNs: Long): IntArray {
        // Unknown ids return the input without a size check. The result is otherwise the shared
        // filtered buffer.
        if (id !in styleIds) return source
        checkSize(source, width, height)
        // Both scratch arrays are reallocated only when the pixel count changes.
        if (filtered.size != source.size) filtered = IntArray(source.size)
        if (luminance.size != source.size) luminance = IntArray(source.size)
        // Luminance is filled for the whole frame first, because edge detection reads neighbours
        // below and to the right of the current pixel.
        for (i in source.indices) {
            val p = source[i]
            // Weights sum to 256, so white gives 255 * 256 >> 8 = 255. The sum is shifted before
            // ushr applies.
            luminance[i] = ((p ushr 16) and 255) * 77 + ((p ushr 8) and 255) * 150 +
                (p and 255) * 29 ushr 8
        }
        // mosaic fills filtered by itself and skips the per-pixel pass.
        if (id == "style_mosaic") { mosaic(source, width, height); return filtered }
        // Advances every 150 ms and wraps at 256.
        val tick = (timestampNs.coerceAtLeast(0L) / 150_000_000L % 256).toInt()
        // This pass writes only filtered, so every style reads unmodified source and luminance
        // values, whatever the pixel order.
        for (y in 0 until height) for (x in 0 until width) {
            val index = y * width + x
            val p = source[index]
            var r = (p ushr 16) and 255
            var g = (p ushr 8) and 255
            var b = p and 255
            val light = luminance[index]
            // Neighbours clamp at the borders, so edge pixels compare with themselves on that
            // side.
            val left = y * width + max(0, x - 1)
            val right = y * width + min(width - 1, x + 1)
            val up = max(0, y - 1) * width + x
            val down = min(height - 1, y + 1) * width + x
            // edge is a central-difference gradient: the horizontal plus the vertical luma
            // difference, capped at 255. Flat areas give 0, and a hard black-to-white step gives
            // 255.
            val edge = (abs(luminance[left] - luminance[right]) +
                abs(luminance[up] - luminance[down])).coerceAtMost(255)
            when (id) {
                "style_duotone" -> {
                    // Maps luma linearly between two fixed colours. Luma 0 gives 25, 23, 69 and
                    // luma 255 gives 255, 199, 158.
                    r = 25 + light * 230 / 255
                    g = 23 + light * 176 / 255
                    b = 69 + light * 89 / 255
                }
                "style_negative" -> { r = 255 - r; g = 255 - g; b = 255 - b }
                "style_thermal" -> {
                    // light / 52 gives 0..4 for light 0..255.
                    val q = thermalPalette[(light / 52).coerceAtMost(4)]
                    r = (q ushr 16) and 255; g = (q ushr 8) and 255; b = q and 255
                }
                "style_outline" -> if (edge > 40) { r = 255; g = 237; b = 153 }
                    else { r /= 4; g /= 4; b /= 3 }
                "style_nightvision" -> {
                    // noise / 8 adds at most ±16.
                    val q = (light + noise(x, y, tick) / 8).coerceIn(0, 255)
                    // Green dominates, and every third row is dimmed to 4/5 to draw scan lines.
                    r = q / 9; g = min(255, q * 5 / 4 + 14); b = q / 5
                    if (y % 3 == 0) g = g * 4 / 5
                }
                "style_comic" -> if (edge > 48) { r = 24; g = 20; b = 38 }
                    else {
                        // Five levels give 0, 63, 127, 191 or 255. Every sixth diagonal is
                        // darkened to 4/5 in mid-tones only, which draws a hatch pattern.
                        r = quant(r, 5); g = quant(g, 5); b = quant(b, 5)
                        if ((x + y) % 6 == 0 && light in 70 until 191) {
                            r = r * 4 / 5; g = g * 4 / 5; b = b * 4 / 5
                        }
                    }
                "style_dream" -> {
                    // Each channel mixes twice the pixel, the neighbour average and a near-white
                    // constant, then divides by 4. This lifts colours toward pale and softens
                    // detail.
                    r = (r * 2 + average(source, index, left, right, up, down, 16) + 255) / 4
                    g = (g * 2 + average(source, index, left, right, up, down, 8) + 230) / 4
                    b = (b * 2 + average(source, index, left, right, up, down, 0) + 255) / 4
                }
                "style_manga" -> {
                    // Edges become near-black and dark areas dark grey. Mid-tones get a dot on one
                    // pixel in five along a diagonal pattern, and everything else is near-white.
                    val q = when {
                        edge > 45 -> 12
                        light < 82 -> 26
                        light < 178 && (x + y * 2) % 5 == 0 -> 80
                        else -> 242
                    }
                    r = q; g = q; b = q
                }
                "style_pixel" -> {
                    // At least 4 px. Example: 640×480 gives 480 / 32 = 15.
                    val block = max(4, min(width, height) / 32)
                    // Samples the block centre, clamped for the partial blocks at the right and
                    // bottom.
                    val q = source[min(height - 1, y / block * block + block / 2) * width +
                        min(width - 1, x / block * block + block / 2)]
                    r = (q ushr 16) and 255; g = (q ushr 8) and 255; b = q and 255
                }
                "style_sepia" -> {
                    // nr and ng are held aside so b is still computed from the original r and g.
                    val nr = (r * 393 + g * 769 + b * 189) / 1_000
                    val ng = (r * 349 + g * 686 + b * 168) / 1_000
                    b = (r * 272 + g * 534 + b * 131) / 1_000
                    r = nr; g = ng
                }
                "style_pop_art" -> {
                    // Quadrant index: left/right adds 0/1, top/bottom adds 0/2.
                    val palette = popPalettes[(if (x < width / 2) 0 else 1) +
                        (if (y < height / 2) 0 else 2)]
                    // Luma chooses one of the four palette entries: 0..63, 64..127, 128..191 or
                    // 192..255.
                    val q = palette[min(light / 64, 3)]
                    r = (q ushr 16) and 255; g = (q ushr 8) and 255; b = q and 255
                }
                "style_cold" -> { r -= 18; g += 8; b += 34 }
                "style_film" -> {
                    // grain lies in -12..12. vignette grows from 0 at the frame centre to 26 at
                    // the corners, where both abs terms reach 1.
                    val grain = noise(x, y, tick) / 10
                    val vignette = ((abs(x * 2 - width).toFloat() / width +
                        abs(y * 2 - height).toFloat() / height) * 13).toInt()
                    r = (r * 88 + g * 8 + b * 4) / 100 + 16 + grain - vignette
                    g = (r * 7 + g * 87 + b * 6) / 100 + 7 + grain - vignette
                    b = (r * 8 + g * 12 + b * 80) / 100 - 4 + grain - vignette
                }
                "style_neon" -> { r = 12 + edge * 4 / 5; g = 5 + edge / 4; b = 28 + edge * 3 / 2 }
                "style_noir" -> {
                    // Raises contrast by 1.5 around mid-grey. Luma 128 gives 124, and luma 40
                    // gives -8, which clamps to 0.
                    val q = ((light - 128) * 3 / 2 + 124).coerceIn(0, 255)
                    r = q; g = q; b = q
                }
                "style_warm" -> { r += 30; g += 12; b -= 23 }
                "style_gameboy" -> {
                    // A ±11 checkerboard dither is added before luma is quantised to one of four
                    // palette entries, which breaks up flat gradients.
                    val q = gamePalette[(
                        (light + if ((x + y) % 2 == 0) 11 else -11).coerceIn(0, 255) / 64
                        ).coerceAtMost(3)]
                    r = (q ushr 16) and 255; g = (q ushr 8) and 255; b = q and 255
                }
                "style_watercolor" -> {
                    r = quant(average(source, index, left, right, up, down, 16), 9)
                    g = quant(average(source, index, left, right, up, down, 8), 9)
                    b = quant(average(source, index, left, right, up, down, 0), 9)
                    // The neighbour average is quantised to 9 levels and then pulled 10% toward a
                    // fixed pale tone.
                    r = (r * 9 + 248) / 10; g = (g * 9 + 242) / 10
                    b = (b * 9 + 230) / 10
                }
                "style_poster" -> { r = quant(r, 4); g = quant(g, 4); b = quant(b, 4) }
                "style_sketch" -> {
                    // Each unit of edge darkens by 3, and dark areas lose up to (255 - 0) / 8 = 31
                    // more.
                    val q = (255 - edge * 3 - (255 - light) / 8).coerceIn(0, 255)
                    r = q; g = q; b = q
                }
                "style_retro_game" -> {
                    // At least 3 px. Example: 640×480 gives 480 / 48 = 10.
                    val block = max(3, min(width, height) / 48)
                    // The block's top-left pixel never lies past the current pixel, so no clamp is
                    // needed.
                    val q = source[y / block * block * width + x / block * block]
                    // Blue gets only 3 levels, while red and green get 4.
                    r = quant((q ushr 16) and 255, 4)
                    g = quant((q ushr 8) and 255, 4)
                    b = quant(q and 255, 3)
                }
                "style_ink" -> {
                    // Strong edges and dark areas both become near-black, and everything else
                    // near-white.
                    val q = if (edge > 35 || light < 125) 18 else 245
                    r = q; g = q; b = q
                }
                "style_vhs" -> {
                    // Red is taken from 2 px to the right and blue from 2 px to the left.
                    r = (source[y * width + min(x + 2, width - 1)] ushr 16) and 255
                    // Green stays from the current pixel, so the shifted red and blue show as
                    // colour fringes wherever colour changes along x.
                    b = source[y * width + max(x - 2, 0)] and 255
                    if (y % 4 == 0) { r = r * 3 / 4; g = g * 3 / 4; b = b * 3 / 4 }
                    // A 2-row bright band that moves down one row per tick.
                    if ((y + tick) % 83 < 2) { r += 22; g += 22; b += 22 }
                }
            }
            // rgb clamps every channel and forces full opacity.
            filtered[index] = rgb(r, g, b)
        }
        return filtered
    }

    private fun mosaic(source: IntArray, width: Int, height: Int) {
        // At least 5 px, so count is never 0. Example: 640×480 gives 480 / 22 = 21.
        val block = max(5, min(width, height) / 22)
        // The blocks tile the frame from the top-left, so the last row and column of blocks can be
        // partial.
        for (top in 0 until height step block) for (left in 0 until width step block) {
            val bottom = min(top + block, height)
            val right = min(left + block, width)
            var r = 0; var g = 0; var b = 0
            for (y in top until bottom) for (x in left until right) {
                val p = source[y * width + x]
                r += (p ushr 16) and 255; g += (p ushr 8) and 255; b += p and 255
            }
            // count is the real area of a possibly partial block, so edge blocks are averaged over
            // only the pixels they hold.
            val count = (bottom - top) * (right - left)
            // The block average is quantised to 8 levels before the block is filled.
            val color = rgb(quant(r / count, 8), quant(g / count, 8), quant(b / count, 8))
            for (y in top until bottom) for (x in left until right) {
                // Each block's top row and left column get a fixed grid colour.
                filtered[y * width + x] = if (y == top || x == left) -1647408 else color
            }
        }
    }

    /**
     * Bilinearly interpolates the four pixels around (rawX, rawY) per channel and returns an
     * opaque colour.
     */
    private fun sample(
        source: IntArray,
        width: Int,
        height: Int,
        rawX: Float,
        rawY: Float
    ): Int {
        // Non-finite coordinates fall back to the first pixel.
        if (!rawX.isFinite() || !rawY.isFinite()) return source[0]
        // Clamping repeats the border for positions outside the frame.
        val x = rawX.coerceIn(0f, width - 1f)
        val y = rawY.coerceIn(0f, height - 1f)
        // toInt equals floor here, because x and y were already clamped to non-negative values.
        val x0 = x.toInt()
        val y0 = y.toInt()
        val x1 = min(x0 + 1, width - 1)
        val y1 = min(y0 + 1, height - 1)
        // fx and fy are the weights toward x1 and y1. At the far border, x1 equals x0, so the
        // weight has no effect.
        val fx = x - x0
        val fy = y - y0
        val a = source[y0 * width + x0]
        val b = source[y0 * width + x1]
        val c = source[y1 * width + x0]
        val d = source[y1 * width + x1]
        return rgb(
            sampleChannel(a, fx, b, c, d, fy, 16),
            sampleChannel(a, fx, b, c, d, fy, 8),
            sampleChannel(a, fx, b, c, d, fy, 0)
        )
    }

    private fun sampleChannel(
        a: Int,
        fx: Float,
        b: Int,
        c: Int,
        d: Int,
        fy: Float,
        shift: Int
    ): Int {
        // Blends one 8-bit channel along x on both rows, and the return then blends the two rows
        // along y.
        val top = ((a ushr shift) and 255) * (1 - fx) + ((b ushr shift) and 255) * fx
        val bottom = ((c ushr shift) and 255) * (1 - fx) + ((d ushr shift) and 255) * fx
        // +0.5 rounds to the nearest value instead of truncating.
        return (top * (1 - fy) + bottom * fy + .5f).toInt().coerceIn(0, 255)
    }

    // Bilinear lookup of the mask at frame coordinates, non-finite mask values count as 0.
    private fun sampleAlpha(alpha: PersonAlpha, x: Float, y: Float, width: Int, height: Int): Float {
        // Maps frame pixel centres onto mask pixel centres. Example: with a 640 px frame and a 320
        // px mask, x = 0 gives -0.25, clamped to 0.
        val xx = ((x + 0.5f) * alpha.width / width - 0.5f).coerceIn(0f, alpha.width - 1f)
        val yy = ((y + 0.5f) * alpha.height / height - 0.5f).coerceIn(0f, alpha.height - 1f)
        val x0 = xx.toInt()
        val y0 = yy.toInt()
        val x1 = min(x0 + 1, alpha.width - 1)
        val y1 = min(y0 + 1, alpha.height - 1)
        val fx = xx - x0
        val fy = yy - y0
        fun value(ix: Int, iy: Int): Float {
            val v = alpha.values[iy * alpha.width + ix]
            return if (v.isFinite()) v.coerceIn(0f, 1f) else 0f
        }
        // The same row-then-column bilinear blend as sample. The result stays in 0..1 because
        // every corner value is clamped.
        return (value(x0, y0) * (1 - fx) + value(x1, y0) * fx) * (1 - fy) +
            (value(x0, y1) * (1 - fx) + value(x1, y1) * fx) * fy
    }

    /**
     * The centre counts twice and the four neighbours once, divided by 6.
     */
    private fun average(p: IntArray, i: Int, l: Int, r: Int, u: Int, d: Int, shift: Int): Int =
        (((p[i] ushr shift) and 255) * 2 + ((p[l] ushr shift) and 255) +
            ((p[r] ushr shift) and 255) + ((p[u] ushr shift) and 255) +
            ((p[d] ushr shift) and 255)) / 6

    /**
     * Positions and radii are face-local units. amountY defaults to amountX. kind 0 scales, 1
     * swirls, 2 shifts, 3 waves, 4 wobbles.
     */
    private data class Lens(
        val x: Float,
        val y: Float,
        val rx: Float,
        val ry: Float,
        val amountX: Float,
        val amountY: Float = amountX,
        val kind: Int = 0
    )

    /**
     * Immutable tables and helpers shared by every instance.
     */
    companion object {
        /**
         * Each id maps to lenses applied in list order, so a later lens sees coordinates already
         * moved by earlier ones.
         */
        private val warps = mapOf(
            "warp_big_eyes" to listOf(Lens(-200f,0f,200f,180f,.55f),Lens(200f,0f,200f,180f,.55f)),
            "warp_tiny_eyes" to listOf(Lens(-200f,0f,190f,160f,-.65f),Lens(200f,0f,190f,160f,-.65f)),
            "warp_big_nose" to listOf(Lens(0f,180f,230f,270f,.72f)),
            "warp_tiny_nose" to listOf(Lens(0f,180f,210f,250f,-.75f)),
            "warp_wide_smile" to listOf(Lens(0f,330f,410f,220f,.7f,.05f)),
            "warp_small_mouth" to listOf(Lens(0f,330f,340f,240f,-.65f,-.55f)),
            "warp_big_mouth" to listOf(Lens(0f,330f,390f,290f,.65f,.7f)),
            "warp_long_chin" to listOf(Lens(0f,450f,450f,530f,-.12f,.62f)),
            "warp_wide_cheeks" to listOf(Lens(-270f,230f,285f,335f,.55f,.3f),Lens(270f,230f,285f,335f,.55f,.3f)),
            "warp_hollow_cheeks" to listOf(Lens(-275f,230f,270f,330f,-.6f,-.22f),Lens(275f,230f,270f,330f,-.6f,-.22f)),
            "warp_tall_face" to listOf(Lens(0f,110f,660f,860f,-.12f,.48f)),
            "warp_wide_face" to listOf(Lens(0f,110f,660f,860f,.52f,-.12f)),
            "warp_tiny_head" to listOf(Lens(0f,80f,680f,880f,-.6f,-.55f)),
            "warp_big_forehead" to listOf(Lens(0f,-260f,550f,570f,.45f,.65f)),
            "warp_alien" to listOf(Lens(-200f,0f,230f,210f,.8f,.75f),Lens(200f,0f,230f,210f,.8f,.75f),Lens(0f,270f,260f,350f,-.4f,-.2f)),
            "warp_chipmunk" to listOf(Lens(-260f,260f,310f,350f,.75f,.55f),Lens(260f,260f,310f,350f,.75f,.55f),Lens(0f,335f,230f,150f,-.25f)),
            "warp_grumpy" to listOf(Lens(-200f,-20f,250f,210f,0f,-65f,2),Lens(200f,-20f,250f,210f,0f,-65f,2),Lens(0f,350f,360f,220f,0f,65f,2)),
            "warp_surprised" to listOf(Lens(-200f,0f,205f,190f,.48f,.65f),Lens(200f,0f,205f,190f,.48f,.65f),Lens(0f,345f,280f,320f,.25f,.8f)),
            "warp_crooked_smile" to listOf(Lens(-210f,335f,260f,230f,0f,80f,2),Lens(210f,335f,260f,230f,0f,-80f,2)),
            "warp_swirl" to listOf(Lens(0f,100f,660f,860f,1.7f,0f,1)),
            "warp_fisheye" to listOf(Lens(0f,110f,670f,870f,.8f,.8f)),
            "warp_wave" to listOf(Lens(0f,110f,680f,880f,130f,25f,3)),
            "warp_jelly" to listOf(Lens(0f,110f,680f,880f,.22f,.15f,4)),
            "warp_asymmetric" to listOf(Lens(-200f,0f,240f,220f,.75f),Lens(200f,0f,220f,200f,-.5f),Lens(100f,330f,350f,230f,90f,-50f,2))
        )
        /**
         * Supported warp ids. warp returns its input unchanged for any other id.
         */
        val warpIds = warps.keys
        /**
         * Membership in this set decides whether style processes a frame or returns the input as
         * it is.
         */
        val styleIds = setOf("style_comic","style_manga","style_pop_art","style_poster",
            "style_ink","style_sketch","style_outline","style_watercolor","style_pixel",
            "style_mosaic","style_retro_game","style_gameboy","style_vhs","style_film",
            "style_noir","style_sepia","style_cold","style_warm","style_neon","style_thermal",
            "style_nightvision","style_negative","style_duotone","style_dream")
        /**
         * Colour tables read with the same shifts as pixels. Only their channel bits are used, and
         * rgb sets alpha afresh.
         */
        private val gamePalette = intArrayOf(-15385817, -12817347, -7427507, -2692972)
        /**
         * Five entries, matching light / 52 capped at 4.
         */
        private val thermalPalette = intArrayOf(-15260817, -14192956, -14101827, -15553, -768958)
        /**
         * One four-colour palette per frame quadrant, indexed 0 top-left, 1 top-right, 2
         * bottom-left and 3 bottom-right.
         */
        private val popPalettes = arrayOf(
            intArrayOf(-14214840, -831862, -15545, -4432),
            intArrayOf(-15384989, -14895444, -5644456, -659530),
            intArrayOf(-11394473, -8561714, -11544862, -1379356),
            intArrayOf(-12115374, -1742532, -9639, -3114))

        /**
         * Alpha is always 0xFF and each channel is clamped to 0..255.
         */
        private fun rgb(r: Int, g: Int, b: Int): Int = -0x1000000 or
            (r.coerceIn(0, 255) shl 16) or (g.coerceIn(0, 255) shl 8) or b.coerceIn(0, 255)

        /**
         * Rounds to one of levels evenly spaced values. levels must be at least 2. Example:
         * quant(200, 4) = 2 * 255 / 3 = 170.
         */
        private fun quant(value: Int, levels: Int): Int =
            (value * (levels - 1) + 127) / 255 * 255 / (levels - 1)

        /**
         * The top 8 bits of a coordinate hash, shifted to -128..127. It is the same for equal x, y
         * and tick.
         */
        private fun noise(x: Int, y: Int, tick: Int): Int =
            ((x * 73856093 xor y * 19349663 xor tick * 83492791) ushr 24) - 128
    }

    private fun checkSize(source: IntArray, width: Int, height: Int) {
        // Throws IllegalArgumentException for frames above 640 px per side or when the array size
        // does not equal width * height.
        require(width in 1..640 && height in 1..640 && source.size == width * height)
    }
}
