package ru.garsario.garsario.feature.chats.ui.media.prep

import java.io.File
import java.io.InputStream

import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image
import org.jetbrains.skia.Surface

import ru.garsario.garsario.core.platform.Images
import ru.garsario.garsario.feature.chats.ui.media.MediaRules

/**
 * Подготовка картинок мессенджера: декод с учётом EXIF (upright), дальше —
 * resize до maxSide + encode WEBP/JPEG. Возвращаем true после записи итогового
 * файла. [open] — функция, открывающая InputStream с картинкой; сначала читаем
 * bytes и уже из них декодим.
 */
object ImagePrep {

    /** Сжать и записать в [out]. Возвращает true при успехе. */
    fun prepare(
        open: () -> InputStream?,
        out: File,
        maxSide: Int = 1600,
        quality: Int = 80,
        format: PhotoFormat = PhotoFormat.Webp,
    ): Boolean {
        // A null stream, or any error while opening or reading, ends here with false, before any
        // decoding.
        val bytes = try {
            open()?.use { it.readBytes() }
        } catch (_: Exception) {
            null
        } ?: return false
        val decoded = try {
            // A decode failure returns false directly; there is no image to close yet.
            Images.readUpright(bytes)
        } catch (_: Exception) {
            return false
        }
        var scaled: Image? = null
        var toEncode: Image? = null
        return try {
            val (tw, th) = MediaRules.photoTargetSize(decoded.width, decoded.height, maxSide)
            scaled = Images.resize(decoded, tw, th)
            // JPEG has no alpha channel, so non-opaque images are first drawn onto white. WEBP
            // keeps transparency as is.
            toEncode = if (format == PhotoFormat.Jpeg && !scaled.isOpaque) {
                flatten(scaled)
            } else scaled
            // Creates missing parent folders so that writeBytes can write the file.
            out.parentFile?.mkdirs()
            val data = Images.encode(
                toEncode,
                if (format == PhotoFormat.Jpeg) EncodedImageFormat.JPEG else EncodedImageFormat.WEBP,
                quality,
            )
            out.writeBytes(data)
            true
        } catch (_: Exception) {
            false
        } finally {
            // Runs on success and on failure alike, so every image made here is closed, each once.
            if (toEncode != null && toEncode !== scaled) toEncode.close()
            if (scaled != null && scaled !== decoded) scaled.close()
            decoded.close()
        }
    }

    /** Сплющить прозрачность на белый фон (нужно для JPEG). */
    fun flatten(src: Image): Image {
        val s = Surface.makeRasterN32Premul(src.width, src.height)
        // An opaque white base means transparent pixels of src come out white in the snapshot.
        s.canvas.clear(0xFFFFFFFF.toInt())
        s.canvas.drawImage(src, 0f, 0f)
        return s.makeImageSnapshot()
    }

    /**
     * Определение размеров картинки по файлу (upright с учётом EXIF).
     * Возвращает пару (width, height) либо null.
     */
    fun sizeOf(file: File): Pair<Int, Int>? = Images.uprightSize(file)
}
