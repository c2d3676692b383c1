/*
 * Renders one camera frame. It chooses which models to run, gets a foreground mask and face poses,
 * and warps the faces if the effect asks for it. It then swaps the background for a blur or a
 * scaled photo through the mask, and finally applies either a style filter or face overlays. The
 * last scaled photo stays cached between frames, keyed by path and frame size, and close releases
 * the models and pixel buffers and drops that cache.
 */
package ru.garsario.garsario.core.calls.effects.processing

import java.awt.image.BufferedImage
import ru.garsario.garsario.core.calls.effects.CallEffectKind
import ru.garsario.garsario.core.calls.effects.CallBackgroundMaskCatalog
import ru.garsario.garsario.core.calls.effects.CallEffectsCatalog
import ru.garsario.garsario.core.calls.effects.CameraEffectChoice

class CameraEffectRenderer : AutoCloseable {
    private val models = CameraEffectModels()
    private val pixels = PixelEffects()
    private val overlays = EffectsMasks()
    /**
     * Cache key for photoPixels, built from the path, width and height. Both stay null until a
     * photo background is first used, and are reset when a background without a photo is chosen.
     */
    private var photoKey: Triple<String, Int, Int>? = null
    private var photoPixels: IntArray? = null

    fun render(
        source: IntArray,
        w: Int,
        h: Int,
        choice: CameraEffectChoice,
        time: Long,
    ): IntArray {
        // Only the "none" background skips the foreground model; every other id, "blur" included,
        // needs a mask to blend through.
        val foregroundRequired = choice.backgroundId != "none"
        val definition = CallEffectsCatalog.byId[choice.effectId]
        val kind = definition?.kind
        // Style effects filter the whole frame and skip face detection. An id missing from the
        // catalog has a null kind, so it still requests faces unless it is "none".
        val faceRequired =
            choice.effectId != "none" && kind != CallEffectKind.Style
        models.select(foregroundRequired, faceRequired)
        val foreground = if (foregroundRequired) models.foreground(source, w, h) else null
        val faces = if (faceRequired) models.faces(source, w, h) else emptyList()
        var composited = source
        var composedMask = foreground
        if (kind == CallEffectKind.Warp && faces.isNotEmpty()) {
            if (foreground != null) {
                composited = pixels.warpForeground(
                    source,
                    w,
                    h,
                    choice.effectId,
                    faces,
                    time,
                    foreground,
                )
                // After warping, the blend mask comes from the warped alpha, so the new background
                // follows the moved outline instead of the original one.
                composedMask = checkNotNull(pixels.foregroundAlpha)
            } else {
                composited = pixels.warp(source, w, h, choice.effectId, faces, time)
            }
        }

        // first throws NoSuchElementException if the background id is not in the catalog.
        val background = CallBackgroundMaskCatalog.backgrounds.first { it.id == choice.backgroundId }
        val path = background.assetPath
        if (path == null) {
            photoKey = null
            photoPixels = null
        }
        val replacement =
            when {
                // The blur is taken from the unwarped source frame, not from the composited one.
                choice.backgroundId == "blur" -> FramePixels.blur(source, w, h)
                path != null -> photo(path, w, h)
                else -> null
            }
        if (replacement != null) {
            // A replacement exists only when the background id is not "none", which also turned on
            // the foreground model, so the mask is expected here.
            val mask = checkNotNull(composedMask)
            composited = FramePixels.blend(
                composited,
                replacement,
                w,
                h,
                mask.values,
                mask.width,
                mask.height,
            )
        }
        // Style and overlay never both apply: a Style effect returns before the overlay check
        // runs.
        return when {
            kind == CallEffectKind.Style ->
                pixels.style(composited, w, h, choice.effectId, time)
            choice.effectId in EffectsMasks.ids && faces.isNotEmpty() ->
                overlay(composited, w, h, choice.effectId, faces, time)
            else -> composited
        }
    }

    // Caches the scaled background photo per path and frame size.
    private fun photo(
        path: String,
        w: Int,
        h: Int,
    ): IntArray {
        val key = Triple(path, w, h)
        // Triple equality compares the path and both sizes, so a new frame size reloads the photo
        // and rescales it.
        if (photoKey != key) {
            photoPixels = rgbPixels(loadEffectPhoto(path, w, h))
            photoKey = key
        }
        return checkNotNull(photoPixels)
    }

    fun overlay(
        source: IntArray,
        w: Int,
        h: Int,
        id: String,
        faces: List<FacePose>,
        time: Long,
    ): IntArray {
        val image = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        // rgbPixels returns the image's backing array, so copyInto fills the image itself, and the
        // drawing below changes the array that is returned.
        source.copyInto(rgbPixels(image))
        val graphics = image.createGraphics()
        try {
            val canvas = OverlayCanvas(graphics)
            // Overlays are drawn once per face, in list order, so later faces paint over earlier
            // ones where they overlap.
            for (face in faces) overlays.draw(canvas, id, face, time)
        } finally {
            graphics.dispose()
        }
        return rgbPixels(image)
    }

    override fun close() {
        models.close()
        pixels.clear()
        photoKey = null
        photoPixels = null
    }
}
