/*
 * Turns a source photo plus a set of edits into an encoded image file. Bytes come from a stream
 * factory and are decoded upright by Images.readUpright. The crop is fitted to a target size, and
 * one 2×3 affine matrix is built from the geometry and scale. drawPhoto and drawOverlays both
 * paint with that matrix onto a raster surface, so strokes and stickers land on the same output
 * pixels as the photo. The public drawing helpers let other callers reuse the same math, and one
 * lazily built font collection is shared by every sticker paragraph.
 */
package ru.garsario.garsario.feature.chats.ui.media.editor

import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.sqrt
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.ColorFilter
import org.jetbrains.skia.ColorMatrix
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.FilterMipmap
import org.jetbrains.skia.FilterMode
import org.jetbrains.skia.FontMgr
import org.jetbrains.skia.FontStyle
import org.jetbrains.skia.Image
import org.jetbrains.skia.Matrix33
import org.jetbrains.skia.MipmapMode
import org.jetbrains.skia.Paint
import org.jetbrains.skia.PaintMode
import org.jetbrains.skia.PaintStrokeCap
import org.jetbrains.skia.PaintStrokeJoin
import org.jetbrains.skia.PathBuilder
import org.jetbrains.skia.Rect
import org.jetbrains.skia.Surface
import org.jetbrains.skia.paragraph.Alignment
import org.jetbrains.skia.paragraph.FontCollection
import org.jetbrains.skia.paragraph.Paragraph
import org.jetbrains.skia.paragraph.ParagraphBuilder
import org.jetbrains.skia.paragraph.ParagraphStyle
import org.jetbrains.skia.paragraph.TextStyle
import ru.garsario.garsario.core.platform.Images
import ru.garsario.garsario.feature.chats.ui.media.MediaRules

/**
 * Выпекает отредактированное фото: декодируем оригинал уже выпрямленным,
 * поворачиваем/обрезаем/масштабируем ([PhotoGeometry]) и рисуем поверх фильтр и
 * оверлеи той же матрицей. Декод и кодирование — на Skia.
 */
object PhotoBaker {

    /**
     * Декодируем оригинал ВЫПРЯМЛЕННЫМ и уменьшенным до [maxSide].
     */
    fun decodeUpright(open: () -> InputStream?, maxSide: Int): Image? {
        // read and uprightOrNull catch exceptions, so an unopenable stream or undecodable bytes
        // give null instead of throwing.
        val bytes = read(open) ?: return null
        val upright = uprightOrNull(bytes) ?: return null
        val (tw, th) = MediaRules.photoTargetSize(upright.width, upright.height, maxSide)
        // The decoded image is returned unchanged when no resize is needed. Otherwise the resized
        // copy is returned and the upright original is closed, so the caller ends up owning
        // exactly one image.
        if (tw == upright.width && th == upright.height) return upright
        return Images.resize(upright, tw, th).also { upright.close() }
    }

    /** То же по файлу с диска; обёртка над потоковой версией. */
    fun decodeUpright(source: File, maxSide: Int): Image? =
        decodeUpright({ FileInputStream(source) }, maxSide)

    fun bake(
        open: () -> InputStream?,
        edits: PhotoEdits,
        out: File,
        quality: PhotoQuality,
        format: EncodedImageFormat = EncodedImageFormat.WEBP,
    ): Boolean {
        // A failed read or decode returns false. Errors thrown later, such as writing the file,
        // are not caught here and reach the caller after the finally block runs.
        val bytes = read(open) ?: return false
        val src = uprightOrNull(bytes) ?: return false
        var image: Image? = null
        try {
            val crop = PhotoGeometry.cropPixels(src.width, src.height, edits.geometry)
            val (tw, th) = MediaRules.photoTargetSize(crop.width, crop.height, quality.maxSide)
            // The scale maps crop pixels to output pixels. For example, a crop 4000 px wide fitted
            // to 1280 gives 0.32, which affine folds into the matrix.
            val scale = tw.toFloat() / crop.width
            val m = PhotoGeometry.affine(src.width, src.height, edits.geometry, scale)

            // The surface is exactly the target size, so anything that m maps outside the crop
            // falls off the canvas.
            val surface = Surface.makeRasterN32Premul(tw, th)
            // JPEG без альфы — заливаем фон белым.
            if (format == EncodedImageFormat.JPEG) surface.canvas.clear(WHITE)
            // The photo is drawn before the overlays so strokes and stickers end up on top.
            drawPhoto(surface.canvas, src, m, edits.filter)
            drawOverlays(surface.canvas, edits.overlays, m, src.width, src.height, edits.geometry.quarterTurns)
            // The snapshot is taken before the surface is closed. It and src are released in
            // finally, also when encoding yields no data.
            image = surface.makeImageSnapshot()
            surface.close()
            val data = image.encodeToData(format, quality.quality)
            val encoded = data?.bytes ?: return false
            // Missing parent directories are created, and writeBytes replaces any existing file at
            // out.
            out.parentFile?.mkdirs()
            out.writeBytes(encoded)
            return true
        } finally {
            image?.close()
            src.close()
        }
    }

    /** То же по файлу с диска; обёртка над потоковой версией. */
    fun bake(
        source: File,
        edits: PhotoEdits,
        out: File,
        quality: PhotoQuality,
        format: EncodedImageFormat = EncodedImageFormat.WEBP,
    ): Boolean = bake({ FileInputStream(source) }, edits, out, quality, format)

    fun drawPhoto(canvas: Canvas, image: Image, m: FloatArray, filter: PhotoFilter) {
        val paint = Paint().apply {
            isAntiAlias = true
            // The colour filter is set only when the filter has a matrix; otherwise the photo is
            // drawn with its colours unchanged.
            filter.matrix?.let { colorFilter = colorFilterOf(it) }
        }
        // save, concat and restore limit the matrix to this draw, leaving the canvas transform as
        // it was for drawOverlays, which maps its points itself.
        canvas.save()
        canvas.concat(matrixOf(m))
        val r = Rect.makeWH(image.width.toFloat(), image.height.toFloat())
        // Source and destination are both the full image in its own pixel space, so the
        // concatenated matrix alone rotates, crops and scales. strict keeps sampling inside the
        // source rect.
        canvas.drawImageRect(
            image, r, r,
            FilterMipmap(FilterMode.LINEAR, MipmapMode.LINEAR),
            paint,
            strict = true,
        )
        canvas.restore()
        paint.close()
    }

    fun drawOverlays(
        canvas: Canvas,
        overlays: List<Overlay>,
        m: FloatArray,
        srcW: Int,
        srcH: Int,
        quarterTurns: Int,
        extra: StrokeOverlay? = null,
    ) {
        // unit is the short source side expressed in output pixels. If minSide gives 3000 at scale
        // 0.32, unit is 960, so a relative stroke width of 0.01 draws about 9.6 px.
        val unit = PhotoGeometry.minSide(srcW, srcH) * scaleOf(m)
        overlays.forEach { o -> drawOverlay(canvas, o, m, srcW, srcH, quarterTurns, unit) }
        // extra is drawn after the list, on top of it, with the same matrix and unit.
        extra?.let { drawOverlay(canvas, it, m, srcW, srcH, quarterTurns, unit) }
    }

    private fun drawOverlay(canvas: Canvas, o: Overlay, m: FloatArray, srcW: Int, srcH: Int, q: Int, unit: Float) {
        when (o) {
            is StrokeOverlay -> drawStroke(canvas, o, m, srcW, srcH, unit)
            is StickerOverlay -> {
                // Sticker centres are fractions of the source size and are mapped by m like every
                // other point. The rotation gains 90° per turn from PhotoGeometry.turns so the
                // sticker turns along with the photo.
                val (cx, cy) = PhotoGeometry.map(m, o.center.x * srcW, o.center.y * srcH)
                drawSticker(canvas, o, cx, cy, o.size * unit, o.rotation + 90f * PhotoGeometry.turns(q))
            }
        }
    }

    private fun drawStroke(canvas: Canvas, s: StrokeOverlay, m: FloatArray, srcW: Int, srcH: Int, unit: Float) {
        if (s.points.isEmpty()) return
        val paint = Paint().apply {
            isAntiAlias = true
            color = s.color.toInt()
            mode = PaintMode.STROKE
            // Widths are relative to unit and are clamped to at least 1 px.
            strokeWidth = max(1f, s.width * unit)
            strokeCap = PaintStrokeCap.ROUND
            strokeJoin = PaintStrokeJoin.ROUND
        }
        try {
            val pts = s.points.map { PhotoGeometry.map(m, it.x * srcW, it.y * srcH) }
            // A single point becomes a filled dot whose diameter equals the stroke width.
            if (pts.size == 1) {
                paint.mode = PaintMode.FILL
                canvas.drawCircle(pts[0].first, pts[0].second, paint.strokeWidth / 2f, paint)
                return
            }
            // Each interior point serves as a quad control point, and each segment ends at the
            // midpoint to the next point. For points A, B, C this gives moveTo A, quadTo(B,
            // mid(B,C)), lineTo C; with only two points it is a straight line.
            val builder = PathBuilder().moveTo(pts[0].first, pts[0].second)
            for (i in 1 until pts.size - 1) {
                val (ax, ay) = pts[i]
                val (bx, by) = pts[i + 1]
                builder.quadTo(ax, ay, (ax + bx) / 2f, (ay + by) / 2f)
            }
            builder.lineTo(pts.last().first, pts.last().second)
            // The path and builder are closed right after drawing. The paint is closed in finally,
            // also on the single-point early return.
            val path = builder.detach()
            canvas.drawPath(path, paint)
            path.close()
            builder.close()
        } finally {
            paint.close()
        }
    }

    /** Параграф стикера. [outline] — обводка штрихом вместо заливки цветом (см. [drawSticker]). */
    private fun stickerParagraph(s: StickerOverlay, textPx: Float, outline: Paint? = null): Paragraph {
        val text = TextStyle().apply {
            // Emoji keep the default font in black, while text is bold. When an outline paint is
            // given it becomes the foreground in place of the fill colour.
            fontSize = max(1f, textPx)
            if (s.emoji) {
                color = BLACK
            } else {
                fontStyle = FontStyle.BOLD
                fontFamilies = arrayOf("Segoe UI", "Arial")
                if (outline != null) foreground = outline else color = s.color.toInt()
            }
        }
        val style = ParagraphStyle().apply {
            alignment = Alignment.CENTER
            textStyle = text
        }
        val p = ParagraphBuilder(style, fonts)
            .pushStyle(text)
            .addText(s.text)
            .popStyle()
            .build()
        // Сначала раскладка без ограничения ширины, затем по естественной ширине (+1 px запаса).
        p.layout(Float.POSITIVE_INFINITY)
        // The second layout makes maxWidth equal the text width plus one, and drawSticker halves
        // that to centre the paragraph.
        p.layout(ceil(p.maxIntrinsicWidth) + 1f)
        return p
    }

    /** Половинные габариты стикера на холсте (half-w, half-h). */
    fun stickerHalfSize(s: StickerOverlay, textPx: Float): Pair<Float, Float> {
        // A fill-only paragraph is built just to measure the sticker and is closed before
        // returning.
        val p = stickerParagraph(s, textPx)
        val r = p.maxIntrinsicWidth / 2f to p.height / 2f
        p.close()
        return r
    }

    /**
     * Стикер рисуется в центре (cx,cy), повёрнутым на [rotation]. У текста сначала
     * контрастная обводка (тёмная на светлых цветах, светлая на тёмных), затем заливка;
     * эмодзи — без обводки.
     */
    private fun drawSticker(canvas: Canvas, s: StickerOverlay, cx: Float, cy: Float, textPx: Float, rotation: Float) {
        canvas.save()
        // After the translate and rotate, the origin is the sticker centre, and the paragraphs are
        // drawn around it.
        canvas.translate(cx, cy)
        canvas.rotate(rotation)
        if (!s.emoji) {
            val outline = Paint().apply {
                isAntiAlias = true
                mode = PaintMode.STROKE
                // The outline width scales with the text size; for example, 45 px text gets a 5 px
                // stroke.
                strokeWidth = textPx / 9f
                strokeJoin = PaintStrokeJoin.ROUND
                // Light colours get a translucent dark outline and dark colours a translucent
                // light one. Pure yellow has luminance 0.2126 + 0.7152 ≈ 0.93, which is above
                // 0.35, so it gets the dark outline.
                color = if (luminance(s.color) > 0.35f) 0xB3000000.toInt() else 0xCCFFFFFF.toInt()
            }
            // The outline paragraph is painted first and the fill is painted over it with the same
            // layout, so only the outer half of the stroke shows.
            val o = stickerParagraph(s, textPx, outline)
            o.paint(canvas, -o.maxWidth / 2f, -o.height / 2f)
            o.close()
            outline.close()
        }
        val p = stickerParagraph(s, textPx)
        p.paint(canvas, -p.maxWidth / 2f, -p.height / 2f)
        p.close()
        canvas.restore()
    }

    /** Яркость цвета 0..1 по Rec.709 — для выбора контрастного цвета обводки. */
    private fun luminance(c: Long): Float {
        // Only the low 24 bits are read as RGB; alpha is ignored.
        val r = ((c shr 16) and 0xFFL) / 255f
        val g = ((c shr 8) and 0xFFL) / 255f
        val b = (c and 0xFFL) / 255f
        return 0.2126f * r + 0.7152f * g + 0.0722f * b
    }

    /** 2×3 -> Matrix33 (третья строка фиксированная). */
    fun matrixOf(m: FloatArray): Matrix33 =
        Matrix33(m[0], m[1], m[2], m[3], m[4], m[5], 0f, 0f, 1f)

    /** Сдвиги по каналам у нас в 0..255, а Skia color matrix ждёт их в 0..1. */
    fun colorFilterOf(m: FloatArray): ColorFilter {
        // In the row-major 4×5 matrix, indices 4, 9, 14 and 19 are the offset column. For example,
        // an offset of 51 becomes 0.2, and every other entry is copied as is. m needs at least 20
        // entries.
        val k = FloatArray(20) { i -> if (i % 5 == 4) m[i] / 255f else m[i] }
        return ColorFilter.makeMatrix(ColorMatrix(k))
    }

    /**
     * This is the length of the matrix's first column, which is how far the x axis is stretched. A
     * 90° turn at scale s has m[0] = 0 and m[3] = s and still gives s.
     */
    fun scaleOf(m: FloatArray): Float = sqrt(m[0] * m[0] + m[3] * m[3])

    /**
     * Created on first use and then reused by every paragraph that stickerParagraph builds.
     */
    private val fonts: FontCollection by lazy {
        FontCollection().setDefaultFontManager(FontMgr.default)
    }

    /** Защищённое копирование [file] в [target] (директория создаётся). true — записано. */
    fun saveToDisk(file: File, target: File): Boolean = try {
        // The copy overwrites target. Any exception, including a missing source, turns into false.
        target.parentFile?.mkdirs()
        file.copyTo(target, overwrite = true)
        true
    } catch (_: Exception) {
        false
    }

    val canSaveToGallery: Boolean get() = true

    private fun read(open: () -> InputStream?): ByteArray? = try {
        // use closes the stream after reading, and a null stream from open yields null.
        open()?.use { it.readBytes() }
    } catch (_: Exception) {
        null
    }

    private fun uprightOrNull(bytes: ByteArray): Image? = try {
        Images.readUpright(bytes)
    } catch (_: Exception) {
        null
    }

    private const val WHITE = -1       // 0xFFFFFFFF
    private const val BLACK = 0xFF000000.toInt()
}
