/*
 * Runs two ONNX models on packed RGB pixel arrays: a person segmenter that yields a 192×192
 * foreground alpha mask, and a face detector that yields at most three face poses. Each Model is
 * built the first time it is needed and kept until select drops it or close releases both.
 * Model.infer resamples the frame into a reused three-plane float buffer, runs the session and
 * hands the open result to a reader function. readFaces decodes three stride grids, keeps the best
 * 64 candidates in a min-heap, then removes overlapping boxes greedily.
 */
package ru.garsario.garsario.core.calls.effects.processing

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.util.PriorityQueue
import kotlin.io.use
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlin.math.sqrt

internal class CameraEffectModels : AutoCloseable {
    private var segmenter: Model? = null; private var detector: Model? = null

    /**
     * Releases any model whose effect is no longer wanted; a later foreground or faces call loads
     * it again from resources.
     */
    fun select(needsAlpha: Boolean, needsFaces: Boolean) {
        if (!needsAlpha) { segmenter?.close(); segmenter = null }
        if (!needsFaces) { detector?.close(); detector = null }
    }

    fun foreground(rgb: IntArray, width: Int, height: Int): PersonAlpha {
        // The segmenter gets the whole frame stretched to 192×192 whatever its aspect, with
        // channels mapped to -1..1.
        val model = segmenter ?: Model("human_segmentation_pphumanseg_2023mar.onnx", 192).also { segmenter = it }
        return model.infer(rgb, width, height, 192, 192, true, ::readForeground)
    }

    fun faces(rgb: IntArray, width: Int, height: Int): List<FacePose> {
        val model = detector ?: Model("face_detection_yunet_2023mar.onnx", 640).also { detector = it }
        // The longer side is scaled to 640 and the aspect is kept, e.g. 1280×720 gives scale 0.5
        // and input 640×360, with rows 360..639 zero-padded.
        val scale = 640f / maxOf(width, height)
        val inputWidth = (width * scale).roundToInt().coerceIn(1, 640)
        val inputHeight = (height * scale).roundToInt().coerceIn(1, 640)
        return model.infer(rgb, width, height, inputWidth, inputHeight, false) {
            readFaces(it, inputWidth, inputHeight, scale)
        }
    }

    private fun floats(output: OrtSession.Result, name: String): FloatBuffer =
        (output.get(name).orElseThrow() as OnnxTensor).floatBuffer

    private fun readForeground(output: OrtSession.Result): PersonAlpha {
        val buffer = (output.get(0) as OnnxTensor).floatBuffer
        val plane = 192 * 192
        // The output must hold two 192×192 planes; the second plane is read as foreground.
        require(buffer.remaining() == 2 * plane)
        // Maps 0.5 to 0 and 0.95 to 1, e.g. 0.725 becomes 0.5; values outside are clamped.
        val alpha = FloatArray(plane) { i -> ((buffer.get(plane + i) - 0.5f) / 0.45f).coerceIn(0f, 1f) }
        // A NaN survives coerceIn but fails this check, so NaN output throws here.
        require(alpha.all { abs(it) <= Float.MAX_VALUE })
        return PersonAlpha(alpha, 192, 192)
    }

    private fun readFaces(
        output: OrtSession.Result,
        inputWidth: Int,
        inputHeight: Int,
        scale: Float,
    ): List<FacePose> {
        // Ordered by ascending score, so peek is the weakest candidate kept so far.
        val best = PriorityQueue<Detection>(compareBy { it.score })
        for (stride in STRIDES) {
            val scores = floats(output, "cls_$stride")
            val objects = floats(output, "obj_$stride")
            val boxes = floats(output, "bbox_$stride")
            val points = floats(output, "kps_$stride")
            // Gives 80, 40 and 20 cells per side for strides 8, 16 and 32, and each output is
            // indexed by cell in row-major order.
            val grid = 640 / stride
            for (i in 0 until grid * grid) {
                // Geometric mean of class and object scores, e.g. 0.9 and 0.64 give 0.759, which
                // passes 0.75.
                val score = sqrt(scores[i].coerceIn(0f, 1f) * objects[i].coerceIn(0f, 1f))
                if (!score.isFinite() || score < 0.75f ||
                    (best.size >= 64 && score <= best.peek().score)
                ) continue
                val column = i % grid; val row = i / grid
                // Box offsets are in cell units and are scaled by stride into 640-input pixels;
                // sizes are log-encoded.
                val centerX = (column + boxes[i * 4]) * stride
                val centerY = (row + boxes[i * 4 + 1]) * stride
                // Rejects centres that fall in the zero padding outside the scaled frame.
                if (centerX !in 0f..inputWidth.toFloat() || centerY !in 0f..inputHeight.toFloat()) continue
                val width = exp(boxes[i * 4 + 2]) * stride
                val height = exp(boxes[i * 4 + 3]) * stride
                if (width !in 12f..960f || height !in 12f..960f) continue
                var leftX = (column + points[i * 10]) * stride
                var leftY = (row + points[i * 10 + 1]) * stride
                var rightX = (column + points[i * 10 + 2]) * stride
                var rightY = (row + points[i * 10 + 3]) * stride
                // Orders the two eye points by x so that dx is never negative and roll stays
                // within -90..90 degrees.
                val anatomicalSwap = leftX > rightX
                if (anatomicalSwap) {
                    val x = leftX; leftX = rightX; rightX = x
                    val y = leftY; leftY = rightY; rightY = y
                }
                val eyeX = (leftX + rightX) / 2; val eyeY = (leftY + rightY) / 2
                if (eyeX !in 0f..inputWidth.toFloat() || eyeY !in 0f..inputHeight.toFloat()) continue
                val dx = rightX - leftX; val dy = rightY - leftY
                val eyeDistance = hypot(dx, dy)
                // Eye distance must lie between 15% and 75% of the box width.
                if (eyeDistance > width * 0.75f || eyeDistance < width * 0.15f) continue
                val roll = Math.toDegrees(atan2(dy, dx).toDouble()).toFloat()
                // Divides by scale to map back to frame pixels; the size value is 2.5 times the
                // eye distance.
                val face = FacePose(eyeX / scale, eyeY / scale, eyeDistance / scale * 2.5f, roll)
                // Evicts the weakest entry first, so the heap never exceeds 64 entries.
                if (best.size >= 64) best.remove()
                best.add(
                    Detection(
                        score,
                        centerX - width / 2,
                        centerY - height / 2,
                        width,
                        height,
                        face,
                    ),
                )
            }
        }
        val kept = mutableListOf<Detection>()
        // Strongest first, a candidate is dropped if its overlap with any kept box exceeds 0.3,
        // and the search stops at three faces.
        for (candidate in best.sortedByDescending { it.score }) {
            if (kept.none { it.overlap(candidate) > 0.3f }) kept += candidate
            if (kept.size == 3) break
        }
        return kept.map { it.face }
    }

    override fun close() = select(false, false)

    /**
     * Loads a model from the classpath folder /call-effects/models/ into a single-threaded
     * session; side is the square input size.
     */
    private class Model(resource: String, private val side: Int) : AutoCloseable {
        private val env = OrtEnvironment.getEnvironment()
        private val session = OrtSession.SessionOptions().use { options ->
            options.setIntraOpNumThreads(1)
            options.setInterOpNumThreads(1)
            env.createSession(checkNotNull(javaClass.getResourceAsStream("/call-effects/models/$resource")).use { it.readBytes() }, options)
        }
        private val inputName = session.inputNames.single()
        private val plane = side * side
        private val shape = longArrayOf(1, 3, side.toLong(), side.toLong())
        // 12 bytes per pixel are three floats of four bytes; the buffer is reused across calls and
        // filled with absolute puts only.
        private val input: FloatBuffer = ByteBuffer.allocateDirect(plane * 12)
            .order(ByteOrder.nativeOrder()).asFloatBuffer()

        fun <T> infer(
            pixels: IntArray,
            width: Int,
            height: Int,
            inputWidth: Int,
            inputHeight: Int,
            normalize: Boolean,
            read: (OrtSession.Result) -> T,
        ): T {
            for (y in 0 until side) for (x in 0 until side) {
                val pixel = if (x < inputWidth && y < inputHeight)
                    // Nearest-neighbour sampling, e.g. width 1280 and inputWidth 640 map x=10 to
                    // source column 20; cells beyond the input size stay black.
                    pixels[(y * height / inputHeight) * width + x * width / inputWidth] else 0
                // Takes the red, green and blue bytes and ignores the top byte.
                val red = (pixel ushr 16 and 255).toFloat(); val green = (pixel ushr 8 and 255).toFloat(); val blue = (pixel and 255).toFloat()
                val offset = y * side + x
                if (normalize) {
                    input.put(offset, red / 127.5f - 1f)
                    input.put(offset + plane, green / 127.5f - 1f)
                    input.put(offset + plane * 2, blue / 127.5f - 1f)
                } else {
                    // Raw 0..255 values in BGR plane order
                    input.put(offset, blue)
                    input.put(offset + plane, green)
                    input.put(offset + plane * 2, red)
                }
            }
            // Both the tensor and the result are closed once read returns, so read must copy
            // everything it keeps.
            return OnnxTensor.createTensor(env, input, shape).use { tensor ->
                session.run(mapOf(inputName to tensor)).use(read)
            }
        }

        override fun close() = session.close()
    }

    private data class Detection(
        val score: Float,
        val x: Float,
        val y: Float,
        val w: Float,
        val h: Float,
        val face: FacePose,
    ) {
        /**
         * Intersection over union of the two boxes.
         */
        fun overlap(other: Detection): Float {
            val left = maxOf(x, other.x); val top = maxOf(y, other.y)
            val right = minOf(x + w, other.x + other.w); val bottom = minOf(y + h, other.y + other.h)
            val overlap = (right - left).coerceAtLeast(0f) * (bottom - top).coerceAtLeast(0f)
            // Two 10×10 boxes shifted by 5 in x share 50, union 150, giving 0.333.
            return overlap / (w * h + other.w * other.h - overlap)
        }
    }

    companion object {
        private val STRIDES = intArrayOf(8, 16, 32)
    }
}
