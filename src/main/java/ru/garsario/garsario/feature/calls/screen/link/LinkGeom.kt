package ru.garsario.garsario.feature.calls.screen.link

import ru.garsario.garsario.feature.calls.screen.link.LinkStripSize.GAP_RATIO
import ru.garsario.garsario.feature.calls.screen.link.LinkStripSize.MAX_DOT
import ru.garsario.garsario.feature.calls.screen.link.LinkStripSize.MAX_H
import ru.garsario.garsario.feature.calls.screen.link.LinkStripSize.MIN_DOT
import ru.garsario.garsario.feature.calls.screen.link.LinkStripSize.STRIP_W

/**
 * Геометрия полоски для N собеседников в холсте 128×56: размер точки,
 * зазор между точками и положение колонок.
 */
class LinkGeom(val peers: Int) {
    val dot = dotFor(peers)
    val gap = gapFor(peers, dot)

    /** Длина колонки точек: N точек и N-1 зазоров. */
    val column get() = peers * dot + (peers - 1) * gap
    val height get() = if (column > MAX_H) column else MAX_H

    /**
     * Three dots and two equal legs fill 128: dot 20 gives leg 34, server at 54, peers at 108.
     */
    val leg get() = (STRIP_W - 3 * dot) / 2
    val serverLeft get() = dot + leg
    val peersLeft get() = STRIP_W - dot
    val stroke get() = (dot * 0.15f).coerceIn(1.2f, 3f)
    val ring get() = (dot * 0.075f).coerceIn(1f, 1.5f)

    /** Центр Y точки i: колонка отцентрована по высоте холста. */
    fun centerOf(i: Int) = (height - column) / 2 + i * (dot + gap) + dot / 2

    companion object {
        fun dotFor(n: Int): Float {
            if (n <= 1) return 20f
            val k = 1 + GAP_RATIO
            // Solves n·dot + (n−1)·0.3·dot = 56: n=3 gives 15.6; n=2 caps at 20; n≥6 floors at 8.
            return (MAX_H / (k * n - GAP_RATIO)).coerceIn(MIN_DOT, MAX_DOT)
        }

        fun gapFor(n: Int, dot: Float): Float {
            if (n <= 1) return 0f
            val wide = dot * GAP_RATIO
            val tight = (MAX_H - n * dot) / (n - 1)
            // At n=8, dot 8, tight is negative and clamps to 1, so column reaches 71, above 56.
            return if (tight < wide) tight.coerceIn(1f, wide) else wide
        }
    }
}
