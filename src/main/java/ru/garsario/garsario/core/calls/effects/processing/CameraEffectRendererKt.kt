/*
 * Helpers that move pixels between AWT images and int arrays and load bundled background photos.
 * rgbPixels hands out the raster's own array, so writing to it changes the image. loadEffectPhoto
 * decodes a photo with Skia, copies it into an AWT image, and then scales it with Java2D.
 */
@file:JvmName("CameraEffectRendererKt")

package ru.garsario.garsario.core.calls.effects.processing

import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.awt.image.DataBufferInt
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.roundToInt
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo

/**
 * Works only for images backed by DataBufferInt, such as TYPE_INT_RGB; any other raster makes the
 * cast throw. It returns the live array, not a copy.
 */
fun rgbPixels(image: BufferedImage): IntArray =
    (image.raster.dataBuffer as DataBufferInt).data

// Decodes a bundled photo and scales it to cover w x h, centred.
fun loadEffectPhoto(path: String, w: Int, h: Int): BufferedImage {
    // The leading slash resolves the path from the classpath root. A missing resource fails
    // checkNotNull with IllegalStateException.
    val bytes = checkNotNull(CameraEffectRenderer::class.java.getResourceAsStream("/$path"))
        .use { it.readBytes() }
    val source = Image.makeFromEncoded(bytes).use { encoded ->
        BufferedImage(encoded.width, encoded.height, BufferedImage.TYPE_INT_RGB).also { output ->
            val info = ImageInfo(
                encoded.width,
                encoded.height,
                ColorType.BGRA_8888,
                ColorAlphaType.OPAQUE,
            )
            Bitmap().use { bitmap ->
                check(bitmap.allocPixels(info))
                check(encoded.readPixels(bitmap))
                // Rows are read tightly packed at width*4 bytes. Little-endian reading of BGRA
                // bytes yields 0xAARRGGBB ints, the layout TYPE_INT_RGB expects.
                val buffer = checkNotNull(bitmap.readPixels(info, encoded.width * 4, 0, 0))
                ByteBuffer.wrap(buffer)
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .asIntBuffer()
                    .get(rgbPixels(output))
            }
        }
    }
    // The larger ratio makes the photo cover both sides. For example, a 1000x500 photo on a
    // 640x480 frame gives scale max(0.64, 0.96) = 0.96, so it becomes 960x480.
    val scale = maxOf(w.toDouble() / source.width, h.toDouble() / source.height)
    val sw = (source.width * scale).roundToInt()
    val sh = (source.height * scale).roundToInt()
    return BufferedImage(w, h, BufferedImage.TYPE_INT_RGB).also { output ->
        val graphics = output.createGraphics()
        try {
            graphics.setRenderingHint(
                RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR,
            )
            // Centring with offsets that can be negative crops the overflow evenly. In the example
            // above, x = (640-960)/2 = -160 trims 160 px from each side.
            graphics.drawImage(source, (w - sw) / 2, (h - sh) / 2, sw, sh, null)
        } finally {
            graphics.dispose()
        }
    }
}
