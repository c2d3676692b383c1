package ru.garsario.garsario.feature.statuses.media

import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Расчёты для перекодирования сторис (чистые функции).
 *
 * Меньшая сторона ограничена [maxShort], размеры приводятся к чётным.
 * Маленькое видео не масштабируется вверх.
 */
object VideoMath {

    fun targetSize(width: Int, height: Int, maxShort: Int): Pair<Int, Int> {
        // Non-positive sizes are returned unchanged.
        if (width <= 0 || height <= 0) return width to height
        val shortSide = min(width, height)
        if (shortSide <= maxShort) return width to height
        val k = maxShort.toDouble() / shortSide
        // Example: 1920x1080 with maxShort 720 gives k≈0.667 and a result of 1280x720. maxShort
        // itself is not made even.
        return if (width <= height) maxShort to (height * k).even() else (width * k).even() to maxShort
    }

    /** Битрейт под разрешение: ~0.14 бит/пиксель/кадр. */
    fun bitrate(width: Int, height: Int, fps: Int = 30): Int {
        if (width <= 0 || height <= 0) return 0
        // Example: 1280x720 at 30 fps gives 3870720.
        return (0.14 * width * height * fps).toInt()
    }

    /**
     * Rounds to the nearest even number, with a minimum of 2. For example, 607.5 becomes 608.
     */
    private fun Double.even(): Int = ((this / 2).roundToInt() * 2).coerceAtLeast(2)
}
