/*
 * Produces 112-pixel square thumbnails for effect and background cards and keeps them in a small
 * cache. get either loads the photo at path or draws a synthetic portrait. It runs that portrait
 * through blur, a warp, a style or an overlay chosen by id and catalog kind. It then packs the
 * resulting ints into a Skia raster and converts it for Compose. Every render and every cache
 * access runs on one single-parallelism dispatcher, so the unsynchronized map is touched by one
 * task at a time.
 */
package ru.garsario.garsario.feature.calls.effects

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap

import java.awt.Color
import java.awt.GradientPaint
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.nio.ByteBuffer
import java.nio.ByteOrder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo

import ru.garsario.garsario.core.calls.effects.CallEffectKind
import ru.garsario.garsario.core.calls.effects.CallEffectsCatalog
import ru.garsario.garsario.core.calls.effects.processing.CameraEffectRenderer
import ru.garsario.garsario.core.calls.effects.processing.FramePixels
import ru.garsario.garsario.core.calls.effects.processing.PixelEffects
import ru.garsario.garsario.core.calls.effects.processing.FacePose
import ru.garsario.garsario.core.calls.effects.processing.loadEffectPhoto
import ru.garsario.garsario.core.calls.effects.processing.rgbPixels

/**
 * Миниатюры карточек выбора эффектов: фото фона либо эффект, применённый к
 * синтетическому портрету. Готовые миниатюры кэшируются в [cache].
 */
object EffectThumbnails {
    /** Размер миниатюры в пикселях. */
    private const val SIZE = 112
    /**
     * At most this many thumbnails are kept, so the 37th distinct insertion evicts one entry.
     */
    private const val CACHE_LIMIT = 36

    // Однопоточный диспетчер: миниатюры рендерятся строго по одной.
    private val dispatcher = Dispatchers.Default.limitedParallelism(parallelism = 1)

    /** LRU-кэш на [CACHE_LIMIT] записей (порядок доступа). */
    private val cache = LinkedHashMap<String, ImageBitmap>(CACHE_LIMIT, 0.75f, true)

    /**
     * Миниатюра эффекта [id] (или фона, если [background]). При заданном [path]
     * рисуется фото из этого файла. `null`, если отрисовать не удалось.
     */
    suspend fun get(
        id: String,
        path: String?,
        background: Boolean,
    ): ImageBitmap? =
        withContext(dispatcher) {
            // Фоны и эффекты с одинаковым идентификатором не должны делить запись кэша.
            val key = if (background) "background/$id" else id
            // A hit is returned as is, and reading it also moves the key to the end of the
            // access-ordered map. Failed renders are never stored, so a later call retries them.
            cache[key] ?: try {
                val pixels =
                    if (path != null) {
                        // The photo is requested at SIZE by SIZE, so its pixel count matches the
                        // raster built below.
                        rgbPixels(loadEffectPhoto(path, SIZE, SIZE))
                    } else {
                        // A new portrait is drawn on every miss; only the finished thumbnail is
                        // cached.
                        val portrait = rgbPixels(syntheticPortrait())
                        // Поза лица, совпадающая с нарисованным портретом.
                        val face = FacePose(56f, 48f, 50f, -5f)
                        val effects = PixelEffects()
                        // The ids blur and none are handled before the catalog lookup. Any other
                        // id, including one missing from the catalog, has its kind looked up, and
                        // every kind other than Warp or Style, null included, goes to the overlay
                        // renderer.
                        when (id) {
                            "blur" -> FramePixels.blur(portrait, SIZE, SIZE)
                            "none" -> portrait
                            else ->
                                when (CallEffectsCatalog.byId[id]?.kind) {
                                    CallEffectKind.Warp ->
                                        effects.warp(portrait, SIZE, SIZE, id, listOf(face), 0L)
                                    // Unlike warp and overlay, style is called without the face
                                    // pose.
                                    CallEffectKind.Style ->
                                        effects.style(portrait, SIZE, SIZE, id, 0L)
                                    else ->
                                        CameraEffectRenderer().use {
                                            // The renderer is created per thumbnail and closed by
                                            // use even if overlay throws.
                                            it.overlay(portrait, SIZE, SIZE, id, listOf(face), 0L)
                                        }
                                }
                        }
                    }
                // Four bytes per pixel: 112 by 112 pixels is 12544 ints, or 50176 bytes.
                // Little-endian order writes each int 0xAARRGGBB as B, G, R, A, which is the byte
                // layout BGRA_8888 expects.
                val bytes = ByteBuffer.allocate(pixels.size * 4).order(ByteOrder.LITTLE_ENDIAN)
                bytes.asIntBuffer().put(pixels)
                // Alpha is declared opaque, so the top byte of each int does not affect the image.
                val info = ImageInfo(SIZE, SIZE, ColorType.BGRA_8888, ColorAlphaType.OPAQUE)
                // Row stride is SIZE * 4 = 448 bytes, and use closes the Skia image after the
                // conversion.
                Image.makeRaster(info, bytes.array(), SIZE * 4)
                    .use { it.toComposeImageBitmap() }
                    .also {
                        cache[key] = it
                        // Because reads reorder the map, the first key is the least recently used
                        // one. Removing a single entry is enough because each call adds at most
                        // one.
                        if (cache.size > CACHE_LIMIT) cache.remove(cache.keys.first())
                    }
            } catch (e: Exception) {
                null
            } catch (e: LinkageError) {
                // A LinkageError, such as a native library failing to load, also yields null
                // instead of propagating.
                null
            }
        }

    /** Нарисованный портрет, на котором показываются эффекты без фото. */
    private fun syntheticPortrait(): BufferedImage =
        BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB).also { image ->
            val g = image.createGraphics()
            // Shapes are painted in order, each covering the earlier ones: gradient, two
            // background shapes, shoulders, hair, then the face and its features on top.
            try {
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                // The gradient runs diagonally from the top-left corner to the bottom-right
                // corner.
                g.paint = GradientPaint(0f, 0f, Color(5867162), SIZE.toFloat(), SIZE.toFloat(), Color(3485528))
                g.fillRect(0, 0, SIZE, SIZE)
                g.color = Color(8563624)
                g.fillRoundRect(6, 15, 26, 35, 8, 8)
                g.color = Color(12551014)
                g.fillOval(81, 14, 19, 19)
                // Плечи.
                g.color = Color(2518626)
                g.fillOval(16, 76, 80, 59)
                // Волосы.
                g.color = Color(3747904)
                // The hair oval spans x 29 to 83 and y 22 to 79. The face oval drawn next is
                // narrower and starts lower, so the hair stays visible above and at the sides.
                g.fillOval(29, 22, 54, 57)
                // Лицо.
                g.color = Color(15246722)
                g.fillOval(33, 31, 46, 49)
                // Глаза.
                g.color = Color(3155000)
                g.fillOval(43, 45, 6, 5)
                g.fillOval(63, 44, 6, 5)
                // Нос.
                g.color = Color(12151650)
                g.fillOval(51, 55, 9, 5)
                // Рот.
                g.color = Color(8928596)
                // Angles 180 through 360 fill the lower half of a 15 by 11 ellipse placed at 49,
                // 59.
                g.fillArc(49, 59, 15, 11, 180, 180)
            } finally {
                // Disposed in finally so the graphics context is released even when drawing
                // throws.
                g.dispose()
            }
        }
}
