package ru.garsario.garsario.feature.chats.ui.media.editor

import ru.garsario.garsario.feature.chats.ui.media.MediaRules
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Чистая геометрия редактора фото — без зависимостей от Android/Compose.
 *
 * Порядок операций фиксирован: 1) поворот, затем
 * 2) кадрирование на повёрнутом изображении (нормализованные [NRect]).
 *
 * Матрица в ориентационном виде: точка источника (sx, sy) → точка результата
 * (dx, dy) умножением на 2x3:
 *   dx = a*sx + b*sy + c
 *   dy = d*sx + e*sy + f
 */
object PhotoGeometry {

    /** Нормализует число четверть-оборотов в диапазон 0..3. */
    fun turns(q: Int): Int = ((q % 4) + 4) % 4

    /**
     * Размер повёрнутого изображения. При 90°/270° ширина и высота меняются местами.
     */
    fun rotatedSize(w: Int, h: Int, quarterTurns: Int): Pair<Int, Int> =
        if (turns(quarterTurns) % 2 == 1) h to w else w to h

    /** Точка источника → повёрнутые доли [0,1]. При нулевом повороте возвращается та же точка. */
    fun sourceToRotated(p: NPoint, quarterTurns: Int): NPoint = when (turns(quarterTurns)) {
        // One turn is clockwise: source top-left (0,0) lands at rotated top-right (1,0).
        1 -> NPoint(x = 1f - p.y, y = p.x)
        2 -> NPoint(x = 1f - p.x, y = 1f - p.y)
        3 -> NPoint(x = p.y, y = 1f - p.x)
        else -> p
    }

    /** Обратное преобразование: повёрнутые доли → точка источника. */
    fun rotatedToSource(p: NPoint, quarterTurns: Int): NPoint = when (turns(quarterTurns)) {
        // Each branch undoes the matching branch of sourceToRotated, so turns 1 and 3 trade
        // formulas.
        1 -> NPoint(x = p.y, y = 1f - p.x)
        2 -> NPoint(x = 1f - p.x, y = 1f - p.y)
        3 -> NPoint(x = 1f - p.y, y = p.x)
        else -> p
    }

    /**
     * Точка в рамке (нормализованные доли 0..1 от кадра) → нормализованная точка
     * **источника**: сначала доля рамки переводится в повёрнутые доли (через
     * прямоугольник кадрирования), затем [rotatedToSource].
     * Тождество при нулевом повороте и полном кадре.
     */
    fun frameToSource(p: NPoint, g: EditGeometry): NPoint {
        // The crop lives in rotated space, so the frame point is placed in the crop before the
        // rotation is undone.
        val rotated = NPoint(
            x = g.crop.left + p.x * g.crop.width,
            y = g.crop.top + p.y * g.crop.height,
        )
        return rotatedToSource(rotated, g.quarterTurns)
    }

    /** Обратное [frameToSource]: нормализованная точка источника → доля в рамке 0..1. */
    fun sourceToFrame(p: NPoint, g: EditGeometry): NPoint {
        val rotated = sourceToRotated(p, g.quarterTurns)
        val c = g.crop
        // Crop width and height must be nonzero here.
        return NPoint(
            x = (rotated.x - c.left) / c.width,
            y = (rotated.y - c.top) / c.height,
        )
    }

    /** Прямоугольник кадрирования, повёрнутый на 90° по часовой стрелке. */
    fun rotateCropCw(c: NRect): NRect = NRect(
        left = 1f - c.bottom, top = c.left, right = 1f - c.top, bottom = c.right,
    )

    /** Прямоугольник кадрирования, повёрнутый на 90° против часовой стрелки. */
    fun rotateCropCcw(c: NRect): NRect = NRect(
        left = c.top, top = 1f - c.right, right = c.bottom, bottom = 1f - c.left,
    )

    /**
     * Поворот на 90° ПРОТИВ часовой стрелки: четверть-оборот уменьшается на 1
     * (с обёрткой через [turns]), кроп поворачивается через [rotateCropCcw].
     */
    fun rotateCcw(g: EditGeometry): EditGeometry = EditGeometry(
        quarterTurns = turns(g.quarterTurns + 3),
        crop = rotateCropCcw(g.crop),
    )

    /**
     * Прямоугольник кадрирования в ПИКСЕЛЯХ повёрнутого изображения ([w]x[h] через
     * [rotatedSize]). Границы зажаты внутри повёрнутого изображения, ширина и высота
     * не меньше 1 пикселя.
     */
    fun cropPixels(w: Int, h: Int, g: EditGeometry): PxRect {
        // Normalized crop values refer to the rotated image, so width and height are swapped here
        // for odd turns.
        val (rw, rh) = rotatedSize(w, h, g.quarterTurns)
        // Left and top stop one pixel short of the edge, so right and bottom always have room for
        // at least one pixel. Example: a 1000x500 source with one turn has rw 500; crop left 0.25
        // becomes 125.
        val left = (g.crop.left * rw).roundToInt().coerceIn(0, rw - 1)
        val top = (g.crop.top * rh).roundToInt().coerceIn(0, rh - 1)
        val right = (g.crop.right * rw).roundToInt().coerceIn(left + 1, rw)
        val bottom = (g.crop.bottom * rh).roundToInt().coerceIn(top + 1, rh)
        return PxRect(left = left, top = top, right = right, bottom = bottom)
    }

    /**
     * Аффинная матрица 2x3 поэлементно: точка источника → система вывода.
     *
     * Шаги: перейти в повёрнутую систему изображения → сдвинуть на начало кропа → масштаб
     * [scale] → переместить на [ox]/[oy] вывода.
     */
    fun affine(
        w: Int,
        h: Int,
        g: EditGeometry,
        scale: Float,
        ox: Float = 0f,
        oy: Float = 0f,
    ): FloatArray {
        // Each row set maps source pixel-edge coordinates into the rotated image. For one turn, dx
        // = h - sy and dy = sx, which is sourceToRotated scaled by the rotated width h.
        val (a, b, c, d, e, f) = when (turns(g.quarterTurns)) {
            1 -> Six(0f, -1f, h.toFloat(), 1f, 0f, 0f)
            2 -> Six(-1f, 0f, w.toFloat(), 0f, -1f, h.toFloat())
            3 -> Six(0f, 1f, 0f, -1f, 0f, w.toFloat())
            else -> Six(1f, 0f, 0f, 0f, 1f, 0f)
        }
        val crop = cropPixels(w, h, g)
        // The crop origin is subtracted before scaling, so ox and oy are offsets in output units.
        // Example: with c 0, crop left 100, scale 0.5 and ox 20, the translation is -30.
        return floatArrayOf(
            a * scale, b * scale, (c - crop.left) * scale + ox,
            d * scale, e * scale, (f - crop.top) * scale + oy,
        )
    }

    /** Обратная матрица для [m]: вывод → источник. */
    fun invert(m: FloatArray): FloatArray {
        val (a, b, c, d, e, f) = Six(m[0], m[1], m[2], m[3], m[4], m[5])
        val det = a * e - b * d
        // The linear part built by affine is a quarter-turn with determinant 1, so det equals
        // scale squared. A scale near zero fails this require with IllegalArgumentException.
        require(abs(det) > 1e-12f) { "выродженное преобразование" }
        val ia = e / det
        val ib = -b / det
        val id = -d / det
        val ie = a / det
        // The inverse translation is the inverse linear part applied to the negated original
        // translation.
        return floatArrayOf(ia, ib, -(ia * c + ib * f), id, ie, -(id * c + ie * f))
    }

    /** Применить 2x3 к точке, получить точку системы вывода. */
    fun map(m: FloatArray, x: Float, y: Float): Pair<Float, Float> =
        (m[0] * x + m[1] * y + m[2]) to (m[3] * x + m[4] * y + m[5])

    /** Итоговый размер после кадрирования с учётом максимальной стороны [quality]. */
    fun outputSize(w: Int, h: Int, g: EditGeometry, quality: PhotoQuality): Pair<Int, Int> {
        // Sized from the cropped pixel rect, so rotation and crop are applied before the maxSide
        // limit.
        val crop = cropPixels(w, h, g)
        return MediaRules.photoTargetSize(crop.width, crop.height, quality.maxSide)
    }

    /**
     * Перетаскивает ручку [handle] (сторону, угол или всю рамку) на дельту
     * [dx]/[dy] в нормированных долях [NRect]. Перемещение рамки целиком зажато
     * границами кадра; каждая сторона остаётся в пределах [0,1] и не ближе
     * [minSize] к противоположной.
     */
    fun dragCrop(r: NRect, handle: CropHandle, dx: Float, dy: Float, minSize: Float = 0.1f): NRect {
        if (handle == CropHandle.Move) {
            // The delta is clamped rather than each edge, so Move never changes the rect's size.
            val mx = dx.coerceIn(-r.left, 1f - r.right)
            val my = dy.coerceIn(-r.top, 1f - r.bottom)
            return NRect(
                left = r.left + mx, top = r.top + my,
                right = r.right + mx, bottom = r.bottom + my,
            )
        }
        var l = r.left
        var t = r.top
        var rt = r.right
        var b = r.bottom
        val moveL = handle == CropHandle.Left || handle == CropHandle.TopLeft || handle == CropHandle.BottomLeft
        val moveR = handle == CropHandle.Right || handle == CropHandle.TopRight || handle == CropHandle.BottomRight
        val moveT = handle == CropHandle.Top || handle == CropHandle.TopLeft || handle == CropHandle.TopRight
        val moveB = handle == CropHandle.Bottom || handle == CropHandle.BottomLeft || handle == CropHandle.BottomRight
        // Each bound reads the opposite side, so width and height stay at least minSize as long as
        // the incoming rect already meets it.
        if (moveL) l = (l + dx).coerceIn(0f, rt - minSize)
        if (moveR) rt = (rt + dx).coerceIn(l + minSize, 1f)
        if (moveT) t = (t + dy).coerceIn(0f, b - minSize)
        if (moveB) b = (b + dy).coerceIn(t + minSize, 1f)
        return NRect(l, t, rt, b)
    }

    /**
     * Хит-тест рамки кадрирования. [slopX]/[slopY] — допуски касания
     * в нормированных единицах. Углы важнее сторон, стороны важнее перемещения.
     * Вне рамки возвращается null.
     */
    fun hitCropHandle(r: NRect, x: Float, y: Float, slopX: Float, slopY: Float): CropHandle? {
        val nearL = abs(x - r.left) <= slopX
        val nearR = abs(x - r.right) <= slopX
        val nearT = abs(y - r.top) <= slopY
        val nearB = abs(y - r.bottom) <= slopY
        val inX = x >= r.left - slopX && x <= r.right + slopX
        val inY = y >= r.top - slopY && y <= r.bottom + slopY
        // Corners are tested first. On a rect narrower than twice slopX, both nearL and nearR
        // hold, and the left-hand handles win.
        return when {
            nearL && nearT -> CropHandle.TopLeft
            nearR && nearT -> CropHandle.TopRight
            nearL && nearB -> CropHandle.BottomLeft
            nearR && nearB -> CropHandle.BottomRight
            nearL && inY -> CropHandle.Left
            nearR && inY -> CropHandle.Right
            nearT && inX -> CropHandle.Top
            nearB && inX -> CropHandle.Bottom
            // Move needs the point within the rect itself, without the slop margin that sides and
            // corners get.
            x in r.left..r.right && y in r.top..r.bottom -> CropHandle.Move
            else -> null
        }
    }

    /**
     * Вписывает прямоугольник кропа в область [viewW]x[viewH] по центру, затем
     * применяет множитель [zoom] относительно центра области и смещение [panX]/[panY].
     */
    fun fit(
        w: Int, h: Int, g: EditGeometry,
        viewW: Float, viewH: Float,
        zoom: Float = 1f,
        panX: Float = 0f,
        panY: Float = 0f,
        /**
         * `true` — базовый масштаб по БОЛЬШЕМУ отношению (область заполняется, края
         * обрезаются), `false` — по меньшему (вписывание целиком с полями).
         */
        cover: Boolean = false,
    ): StageFit {
        val crop = cropPixels(w, h, g)
        // Example: a 1000x500 crop in a 400x400 view gives s = 0.4 when fitting (400x200, by =
        // 100) and s = 0.8 when covering.
        val s = if (cover) max(viewW / crop.width, viewH / crop.height) else min(viewW / crop.width, viewH / crop.height)
        // Базовая раскладка по центру, затем зум относительно центра области и панорама.
        val bx = (viewW - crop.width * s) / 2f
        val by = (viewH - crop.height * s) / 2f
        val sc = s * zoom
        // Zoom scales the base offset about the view centre. Example: viewW 400, bx 0 and zoom 2
        // give tx = 200 + 2 * (0 - 200) = -200 before pan.
        val tx = viewW / 2f + zoom * (bx - viewW / 2f) + panX
        val ty = viewH / 2f + zoom * (by - viewH / 2f) + panY
        return StageFit(
            affine(w, h, g, scale = sc, ox = tx, oy = ty),
            tx,
            ty,
            tx + crop.width * sc,
            ty + crop.height * sc,
            // Пикселей на долю меньшей стороны источника, с учётом зума (панорама на масштаб не влияет).
            minSide(w, h).toFloat() * sc,
        )
    }

    /** Зажимает размер стикера в диапазон 0.03..1.2. */
    fun clampStickerSize(s: Float): Float = s.coerceIn(0.03f, 1.2f)

    /**
     * A data class only to get component1..component6 for destructuring six matrix entries.
     */
    private data class Six(
        val a: Float, val b: Float, val c: Float,
        val d: Float, val e: Float, val f: Float,
    )

    /** Меньшая сторона изображения, не меньше 1. */
    fun minSide(w: Int, h: Int): Int = max(1, min(w, h))
}
