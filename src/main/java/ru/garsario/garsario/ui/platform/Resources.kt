/*
 * Loads images from the classpath and decodes each path once with Skia into a shared cache; the
 * painter is rebuilt only when its path changes.
 */
package ru.garsario.garsario.ui.platform

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap
import org.jetbrains.skia.Image

private val cache = HashMap<String, ImageBitmap>()

@Composable
fun resourcePainter(path: String): Painter = remember(path) { BitmapPainter(resourceImage(path)) }

/**
 * The cache lock stops concurrent callers from decoding the same path twice. A missing resource
 * throws, and nothing is cached for it.
 */
fun resourceImage(path: String): ImageBitmap = synchronized(cache) {
    cache.getOrPut(path) {
        val stream = Thread.currentThread().contextClassLoader.getResourceAsStream(path)
            ?: throw IllegalArgumentException("нет ресурса $path")
        Image.makeFromEncoded(stream.use { it.readBytes() }).toComposeImageBitmap()
    }
}
