package ru.garsario.garsario.feature.tree.formal.layout

import kotlin.math.sqrt

/**
 * Функции геометрии формального древа: построение линий отношений и
 * ограничение сдвига при панорамировании (чтобы древо не уходило далеко за край экрана).
 */
object TreeGeometry {

    /** Ломаная «родитель–ребёнок»: bottom(A) → вертикаль → горизонталь → top(B). */
    fun parentPath(layout: TreeLayout, fromId: String, toId: String): List<Pt>? {
        val p = layout.bottom(fromId) ?: return null
        val c = layout.top(toId) ?: return null
        // The horizontal run sits halfway between the parent's bottom and the child's top, so
        // sibling links share one level when the cards are in the same rows.
        val midY = (p.y + c.y) / 2
        return listOf(p, Pt(p.x, midY), Pt(c.x, midY), c)
    }

    /** Линия «супруги»: центр A → центр B (рисуется прерывистой). */
    fun spouseLine(layout: TreeLayout, fromId: String, toId: String): Pair<Pt, Pt>? {
        val a = layout.center(fromId)
        val b = layout.center(toId)
        if (a == null || b == null) return null
        return a to b
    }

    /** Прерывистая линия из штрихов длины [dash] с промежутками [gap] между точками. */
    fun dashes(a: Pt, b: Pt, dash: Double = DASH, gap: Double = GAP): List<Pair<Pt, Pt>> {
        val dx = b.x - a.x
        val dy = b.y - a.y
        val total = sqrt(dx * dx + dy * dy)
        // A zero-length line yields no dashes and avoids dividing by zero below.
        if (total <= 0.0) return emptyList()
        val ux = dx / total
        val uy = dy / total
        val out = ArrayList<Pair<Pt, Pt>>()
        var d = 0.0
        while (d < total) {
            // The last dash is clipped at b. With total 15, dash 7 and gap 5, this gives 0–7 and
            // 12–15.
            val end = (d + dash).coerceIn(0.0, total)
            out.add(
                Pt(a.x + ux * d, a.y + uy * d) to
                    Pt(a.x + ux * end, a.y + uy * end),
            )
            d += dash + gap
        }
        return out
    }

    /**
     * Ограничение сдвига по одной оси.
     * [viewport] — размер вьюпорта, [content] — размер содержимого, [margin] — запас с каждой стороны (world),
     * [scale] — текущий масштаб.
     * Допустимый диапазон — между [viewport − (content + margin) · scale] и [margin · scale];
     * границы меняются местами, если содержимое меньше вьюпорта.
     */
    fun clampAxis(
        t: Float,
        viewport: Float,
        content: Float,
        margin: Float,
        scale: Float,
    ): Float {
        val lo = viewport - (content + margin) * scale
        val hi = margin * scale
        // The bounds swap when the scaled content plus both margins fits in the viewport. For
        // viewport 1000, content 200, margin 300 and scale 1, lo is 500 and hi is 300, so t is
        // held in 300..500.
        return if (lo <= hi) t.coerceIn(lo, hi) else t.coerceIn(hi, lo)
    }

    const val DASH = 7.0
    const val GAP = 5.0
    const val MIN_SCALE = 0.3f
    const val MAX_SCALE = 2.5f
    const val BOUNDARY_MARGIN = 300f
}
