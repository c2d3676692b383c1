/*
 * Integer sizing helpers: targetSize caps width while keeping the aspect ratio, and sampleSize
 * picks a power-of-two decode step.
 */
package ru.garsario.garsario.feature.statuses.media

import kotlin.math.roundToInt

object ImageMath {
    /**
     * Only width is capped, e.g. 4000x3000 with maxWidth 1600 gives 1600x1200, and height never
     * drops below 1.
     */
    fun targetSize(width: Int, height: Int, maxWidth: Int): Pair<Int, Int> {
        if (width <= maxWidth) return width to height
        val aspect = width.toDouble() / height
        val scaledHeight = (maxWidth / aspect).roundToInt().coerceAtLeast(1)
        return maxWidth to scaledHeight
    }

    /**
     * Степень двойки: наибольшая, при которой сторона
     * ещё не стала меньше целевой.
     */
    fun sampleSize(width: Int, height: Int, targetWidth: Int, targetHeight: Int): Int {
        // Example: for 4000x3000 to 1000x750 the halves are 2000x1500, which still fit at 1 and 2,
        // so 4 is returned; a source already within the target gets 1.
        var sample = 1
        if (height > targetHeight || width > targetWidth) {
            val halfHeight = height / 2
            val halfWidth = width / 2
            while (halfHeight / sample >= targetHeight && halfWidth / sample >= targetWidth) {
                sample *= 2
            }
        }
        return sample
    }
}
