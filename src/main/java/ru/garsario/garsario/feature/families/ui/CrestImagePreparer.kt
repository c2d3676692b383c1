package ru.garsario.garsario.feature.families.ui

import java.io.File
import java.io.IOException
import javax.inject.Inject
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import org.jetbrains.skia.EncodedImageFormat
import ru.garsario.garsario.core.di.IoDispatcher
import ru.garsario.garsario.core.platform.AppDirs
import ru.garsario.garsario.core.platform.Images

class CrestImagePreparer @Inject constructor(
    @IoDispatcher private val io: CoroutineDispatcher,
) {

    /**
     * Готовит [source] к заливке и возвращает JPEG/PNG-файл в `AppDirs.cacheDir`.
     * @throws IOException если файл не удалось декодировать как картинку.
     */
    suspend fun prepare(source: File): File = withContext(io) {
        // Any decode error becomes an `IOException`, the single failure the caller has to handle.
        val upright = try {
            Images.readUpright(source)
        } catch (e: Exception) {
            throw IOException("это не картинка", e)
        }
        val (tw, th) = targetSize(upright.width, upright.height, MAX_WIDTH)
        val resized = Images.resize(upright, tw, th)
        // С прозрачностью → PNG, иначе JPEG; расширение выбирается по тому же признаку.
        val png = !resized.isOpaque
        val out = File(
            AppDirs.cacheDir,
            "crest_" + System.currentTimeMillis() + "." + if (png) "png" else "jpg",
        )
        out.writeBytes(
            Images.encode(resized, if (png) EncodedImageFormat.PNG else EncodedImageFormat.JPEG, QUALITY),
        )
        // `resize` may return the same image, so it is closed only once.
        if (resized !== upright) resized.close()
        upright.close()
        out
    }

    companion object {
        /** Максимальная ширина герба и качество кодирования. */
        const val MAX_WIDTH = 1200
        const val QUALITY = 100

        /**
         * Целевой размер: ширина больше [maxWidth] ужимается до неё с сохранением
         * пропорций (высота не меньше 1).
         */
        fun targetSize(width: Int, height: Int, maxWidth: Int): Pair<Int, Int> {
            // Narrow images keep their original size, so nothing is upscaled.
            if (width <= maxWidth) return width to height
            val tw = maxWidth
            // For example, 3000x2000 becomes 1200x800, while 5000x1 rounds to 0 and is raised to
            // 1.
            val th = (maxWidth.toDouble() * height / width).roundToInt().coerceAtLeast(1)
            return tw to th
        }

        /**
         * Наибольший шаг прореживания (степень двойки), при котором половины сторон,
         * делённые на него, ещё не меньше цели.
         */
        fun sampleSize(width: Int, height: Int, targetW: Int, targetH: Int): Int {
            var size = 1
            if (height > targetH || width > targetW) {
                val halfH = height / 2
                val halfW = width / 2
                // For example, 4000x3000 with target 1000x750 gives halves 2000x1500, so steps 1
                // and 2 pass, 4 fails on 500 < 1000, and the result is 4.
                while (halfH / size >= targetH && halfW / size >= targetW) {
                    size *= 2
                }
            }
            return size
        }
    }
}
