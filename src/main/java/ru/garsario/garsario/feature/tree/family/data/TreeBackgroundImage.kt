package ru.garsario.garsario.feature.tree.family.data

import java.io.File
import java.io.IOException

import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.jetbrains.skia.EncodedImageFormat

import ru.garsario.garsario.core.platform.AppDirs
import ru.garsario.garsario.core.platform.Images

/**
 * Готовит фото для заднего плана дерева: читает его в правильной ориентации, сжимает до
 * [MAX_WIDTH] по ширине и кодирует в JPEG.
 *
 * Работа с картинками спрятана в [Images]/[AppDirs] в core/platform; здесь лишь расчёт нужного
 * размера и получение картинки этого размера.
 */
object TreeBackgroundImage {
    const val MAX_WIDTH = 1600
    const val JPEG_QUALITY = 85

    /**
     * Возвращает подготовленный JPEG во временном файле в [AppDirs.cacheDir]. Бросает
     * [IOException], если это не картинка. Выполняется на [Dispatchers.IO] — чтение,
     * декодирование и запись блокирующие.
     */
    suspend fun prepare(source: File): File = withContext(Dispatchers.IO) {
        val bitmap = try {
            Images.readUpright(source)
        } catch (e: Exception) {
            // Any decoding failure, not just an I/O one, is rethrown as IOException, so callers
            // catch a single exception type.
            throw IOException("это не картинка", e)
        }
        val (width, height) = targetSize(bitmap.width, bitmap.height, MAX_WIDTH)
        val resized = Images.resize(bitmap, width, height)
        val out = File(AppDirs.cacheDir, "tree_bg_${System.currentTimeMillis()}.jpg")
        out.writeBytes(Images.encode(resized, EncodedImageFormat.JPEG, JPEG_QUALITY))
        // When resize returns the source bitmap itself, closing both would close it twice.
        if (resized !== bitmap) resized.close()
        bitmap.close()
        out
    }

    /**
     * Размер сжатия: ширина ужимается до [maxWidth], если шире, с сохранением соотношения сторон.
     * Меньше планки — размер тот же (не раздуваем).
     */
    fun targetSize(width: Int, height: Int, maxWidth: Int): Pair<Int, Int> {
        if (width <= maxWidth) return width to height
        // Example: 4000×3000 with maxWidth 1600 gives 1600×1200. coerceAtLeast(1) keeps a very
        // wide, thin image from getting height 0.
        val scaledHeight = (height.toDouble() * maxWidth / width).roundToInt().coerceAtLeast(1)
        return maxWidth to scaledHeight
    }

    /**
     * Наибольшая степень двойки, при которой ширина после деления на неё остаётся ≥ [targetWidth];
     * если ширина и так меньше, возвращает 1.
     */
    fun sampleSize(width: Int, targetWidth: Int): Int {
        var sample = 1
        // Example: width 4000, target 1600. 4000/2 = 2000 ≥ 1600 gives 2, and 4000/4 = 1000 stops,
        // so the result is 2.
        while (width / (sample * 2) >= targetWidth) sample *= 2
        return sample
    }
}
