/*
 * Holds a rectangle as four edge coordinates and derives its size and centre from them on each
 * access.
 */
package ru.garsario.garsario.feature.tree.family

/** Axis-aligned rectangle. */
data class KinRect(val left: Double, val top: Double, val right: Double, val bottom: Double) {
    val width: Double get() = right - left
    val height: Double get() = bottom - top
    val centerX: Double get() = (left + right) / 2
    val centerY: Double get() = (top + bottom) / 2

    companion object {
        /**
         * For example, centre (10, 20) with size 4×6 gives left 8, top 17, right 12 and bottom 23.
         */
        fun fromCenter(cx: Double, cy: Double, width: Double, height: Double): KinRect =
            KinRect(cx - width / 2, cy - height / 2, cx + width / 2, cy + height / 2)
    }
}
