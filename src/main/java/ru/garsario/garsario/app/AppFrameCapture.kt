/*
 * Writes a Compose ImageBitmap to a temporary PNG in the app cache directory and stamps a rounded
 * text label in its bottom-right corner. Pixel work runs on the IO dispatcher, and the file is
 * deleted if any step throws. A composition local can supply a suspending function that yields a
 * frame file.
 */
package ru.garsario.garsario.app

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.ImageBitmap

import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.File

import javax.imageio.ImageIO

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.garsario.garsario.core.platform.AppDirs

/** Поставщик захвата кадра окна приложения; null, если захват не предоставлен. */
val LocalAppFrameCapture = staticCompositionLocalOf<(suspend () -> File)?> { null }

/** Сохраняет bitmap во временный PNG с меткой HEON в правом нижнем углу; при ошибке файл удаляется. */
suspend fun writeAppFrame(bitmap: ImageBitmap): File {
    // Created outside the try, so a failure here leaves nothing to delete.
    val out = File.createTempFile("HEON_capture_", ".png", AppDirs.cacheDir)
    try {
        return withContext(Dispatchers.IO) {
            // Caps the area at 32 million pixels, which keeps width times height within Int range
            // for the array below.
            require(bitmap.width > 0 && bitmap.height > 0 && bitmap.width.toLong() * bitmap.height <= 32_000_000L)
            val pixels = IntArray(bitmap.width * bitmap.height).also(bitmap::readPixels)
            val image = BufferedImage(bitmap.width, bitmap.height, BufferedImage.TYPE_INT_ARGB)
            image.setRGB(0, 0, bitmap.width, bitmap.height, pixels, 0, bitmap.width)
            val graphics = image.createGraphics()
            try {
                // Example: height 1080 gives 27, clamped to 24; height 400 gives 10, raised to 14.
                val fontSize = (bitmap.height / 40).coerceIn(14, 24)
                graphics.font = Font("SansSerif", Font.BOLD, fontSize)
                val textWidth = graphics.fontMetrics.stringWidth("HEON") + 16
                val textHeight = fontSize + 12
                val margin = 8
                val boxX = (bitmap.width - textWidth - margin).coerceAtLeast(0)
                val boxY = (bitmap.height - textHeight - margin).coerceAtLeast(0)
                graphics.color = Color(0, 65, 43, 210)
                graphics.fillRoundRect(boxX, boxY, textWidth, textHeight, 12, 12)
                graphics.color = Color.WHITE
                graphics.drawString("HEON", boxX + 8, boxY + fontSize + 1)
            } finally {
                graphics.dispose()
            }
            // A false result, meaning no PNG writer was found, becomes an exception so the catch
            // deletes the file.
            check(ImageIO.write(image, "png", out))
            out
        }
    } catch (t: Throwable) {
        out.delete()
        throw t
    }
}
