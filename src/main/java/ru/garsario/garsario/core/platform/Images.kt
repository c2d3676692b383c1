package ru.garsario.garsario.core.platform

import java.io.File
import kotlin.math.max
import kotlin.math.roundToInt
import org.jetbrains.skia.Codec
import org.jetbrains.skia.Data
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.EncodedOrigin
import org.jetbrains.skia.FilterMipmap
import org.jetbrains.skia.FilterMode
import org.jetbrains.skia.Image
import org.jetbrains.skia.Matrix33
import org.jetbrains.skia.MipmapMode
import org.jetbrains.skia.Rect
import org.jetbrains.skia.Surface

/**
 * Работа с картинками через Skia.
 *
 * **Ориентацию читаем сами.** EXIF-ориентацию берём из [Codec] и разворачиваем
 * картинку вручную, иначе снятая повёрнутой фотография придёт боком или вверх ногами.
 */
object Images {

    /** Картинка из файла, уже развёрнутая в нужную сторону. */
    fun readUpright(file: File): Image = readUpright(file.readBytes())

    /** Картинка из байтов, уже развёрнутая в нужную сторону. */
    fun readUpright(bytes: ByteArray): Image {
        // Ошибки формата — по-русски, для показа пользователю.
        val codec = try {
            // The codec is used only for the EXIF origin. Pixels come from the separate decode
            // below.
            Codec.makeFromData(Data.makeFromBytes(bytes))
        } catch (e: Exception) {
            throw ImagePrepException("это не картинка")
        }
        val raw = try {
            Image.makeFromEncoded(bytes)
        } catch (e: Exception) {
            throw ImagePrepException("картинка не читается")
        }
        val origin = codec.encodedOrigin
        codec.close()
        if (origin == EncodedOrigin.TOP_LEFT) return raw

        // Origins with a 90° turn swap the sides: a 4000×3000 raw frame gets a 3000×4000 canvas.
        val (w, h) = if (origin.swapsWidthHeight()) raw.height to raw.width
        else raw.width to raw.height
        val surface = Surface.makeRasterN32Premul(w, h)
        // The matrix is built from raw sizes because it maps raw pixel coordinates onto the
        // upright canvas.
        surface.canvas.concat(origin.toMatrix(raw.width, raw.height))
        surface.canvas.drawImage(raw, 0f, 0f)
        // The raw image is closed once copied, and the caller owns the snapshot.
        return surface.makeImageSnapshot().also { raw.close() }
    }

    /**
     * Размер картинки с учётом ориентации: ширина и высота меняются местами,
     * если исходник повёрнут на 90°. null, если файл не прочитать.
     */
    fun uprightSize(file: File): Pair<Int, Int>? = runCatching {
        val codec = Codec.makeFromData(Data.makeFromBytes(file.readBytes()))
        val swap = codec.encodedOrigin.swapsWidthHeight()
        val size = if (swap) codec.height to codec.width else codec.width to codec.height
        codec.close()
        size
    }.getOrNull()

    /** Размеры, вписанные в [maxSide] по длинной стороне; меньшие не увеличиваются. */
    fun fit(width: Int, height: Int, maxSide: Int): Pair<Int, Int> {
        val longSide = max(width, height)
        if (longSide <= maxSide) return width to height
        val k = maxSide.toDouble() / longSide
        // Example: 4000×3000 with maxSide 1280 gives k = 0.32 and 1280×960. max(1, …) keeps a
        // 10000×3 strip from shrinking to zero height.
        return max(1, (width * k).roundToInt()) to max(1, (height * k).roundToInt())
    }

    /** Уменьшает картинку до [maxSide] по длинной стороне — и только вниз. */
    fun scaleToFit(src: Image, maxSide: Int): Image {
        val (w, h) = fit(src.width, src.height, maxSide)
        return resize(src, w, h)
    }

    /** Картинка ровно нужных размеров; при совпадении размеров возвращается исходная. */
    fun resize(src: Image, w: Int, h: Int): Image {
        // This returns the same instance, not a copy, so callers must compare identity before
        // closing both.
        if (w == src.width && h == src.height) return src
        val surface = Surface.makeRasterN32Premul(w, h)
        surface.canvas.drawImageRect(
            src,
            Rect.makeWH(src.width.toFloat(), src.height.toFloat()),
            Rect.makeWH(w.toFloat(), h.toFloat()),
            FilterMipmap(FilterMode.LINEAR, MipmapMode.LINEAR),
            null,
            true,
        )
        return surface.makeImageSnapshot()
    }

    /** Вырезает прямоугольник в пикселях исходника. */
    fun crop(src: Image, left: Int, top: Int, width: Int, height: Int): Image {
        val surface = Surface.makeRasterN32Premul(width, height)
        surface.canvas.drawImageRect(
            src,
            Rect.makeXYWH(left.toFloat(), top.toFloat(), width.toFloat(), height.toFloat()),
            Rect.makeWH(width.toFloat(), height.toFloat()),
        )
        return surface.makeImageSnapshot()
    }

    /**
     * encodeToData yields null when encoding fails, and that becomes a user-facing error.
     */
    fun encode(image: Image, format: EncodedImageFormat, quality: Int): ByteArray =
        image.encodeToData(format, quality)?.bytes
            ?: throw ImagePrepException("картинка не сохранилась")

    /**
     * Читает [src], вписывает в [maxSide], кодирует и пишет в [target].
     * Исходник не трогается. Возвращает итоговые размеры.
     */
    fun prepare(src: File, target: File, maxSide: Int, format: EncodedImageFormat, quality: Int): Pair<Int, Int> {
        val raw = readUpright(src)
        val out = scaleToFit(raw, maxSide)
        target.parentFile?.mkdirs()
        target.writeBytes(encode(out, format, quality))
        // Both sizes are read before the also block closes anything. out is closed only when it is
        // a separate image, so raw is never closed twice.
        return out.width to out.height.also { if (out !== raw) out.close(); raw.close() }
    }

    /** Поворот на [times] * 90°, по часовой. */
    fun rotate90(src: Image, times: Int): Image {
        // Any count is brought into 0–3, negatives included: -1 gives 3, and 5 gives 1.
        val t = ((times % 4) + 4) % 4
        if (t == 0) return src
        val (w, h) = if (t % 2 == 0) src.width to src.height else src.height to src.width
        val surface = Surface.makeRasterN32Premul(w, h)
        // Смещение на (w, h) возвращает повёрнутый кадр в пределы нового холста.
        val matrix = when (t) {
            // For a 400×300 source the canvas is 300×400. Corner (0,0) lands at (300,0), and
            // (400,300) lands at (0,400).
            1 -> Matrix33(0f, -1f, w.toFloat(), 1f, 0f, 0f, 0f, 0f, 1f) // 90° по часовой
            2 -> Matrix33(-1f, 0f, w.toFloat(), 0f, -1f, h.toFloat(), 0f, 0f, 1f) // 180°
            else -> Matrix33(0f, 1f, 0f, -1f, 0f, h.toFloat(), 0f, 0f, 1f) // 270° по часовой
        }
        surface.canvas.concat(matrix)
        surface.canvas.drawImage(src, 0f, 0f)
        return surface.makeImageSnapshot()
    }
}
